/*
 * The app's start: `java ... app.rallavel.mobile.start.Start [commands-file]` launches MainActivity
 * in Robolectric and runs the driver's session (see README.md for the commands).
 */
package app.rallavel.mobile.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {}

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("rallavel.commands", args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
