package app.rallavel.mobile;

import android.graphics.Bitmap;

import app.rallavel.mobile.start.Driver;
import app.rallavel.mobile.start.StartHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;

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

    /** A blank image of that size, encoded as the format gives. */
    protected static byte[] image(Bitmap.CompressFormat format, int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** The data of the first resolved reply that a line printed. */
    protected JSONObject resolved(String line) throws Exception {
        String out = run(line);
        int at = out.indexOf(" resolved ");
        if (at < 0) throw new AssertionError("not resolved: " + out);
        return new JSONObject(out.substring(at + 10, out.indexOf('\n', at)));
    }
}
