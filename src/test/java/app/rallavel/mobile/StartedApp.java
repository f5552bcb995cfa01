package app.rallavel.mobile;

import app.rallavel.mobile.start.Driver;
import app.rallavel.mobile.start.StartHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test starts the app as the README's start does and plays its lines through the driver. */
public abstract class StartedApp extends StartHost {
    @Rule public TemporaryFolder documents = new TemporaryFolder();
    protected Driver app;

    @Before
    public void startApp() {
        app = new Driver(documents.getRoot());
    }

    @After
    public void closeApp() {
        app.close();
    }

    protected String run(String line) throws Exception {
        return app.run(line);
    }

    /** The data of the first resolved reply that a line printed. */
    protected JSONObject resolved(String line) throws Exception {
        String out = run(line);
        int at = out.indexOf(" resolved ");
        if (at < 0) throw new AssertionError("not resolved: " + out);
        return new JSONObject(out.substring(at + 10, out.indexOf('\n', at)));
    }
}
