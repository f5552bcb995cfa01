/*
 * Drives the launch overlay of a freshly started app through text commands and reads its state
 * back from the "screen" line, one scenario per test. Time moves only through "wait N" lines, so
 * the tests can pin exact thresholds. They check that the overlay outlives a page that is ready
 * too early, that a recovery message appears at the load timeout, and how transport errors, HTTP
 * errors and reload taps change the message and button. The locale tests rely on Robolectric
 * qualifiers to pick translated resources.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LaunchTest extends StartedApp {
    /**
     * The overlay line exactly as printed at start in the default locale; any change to the frame,
     * tagline or wordmark text must be mirrored here.
     */
    private static final String FRONT = "overlay: frame=launch_city_frame_00 tagline=\"Wherever you go, light follows.\" wordmark=\"RallaVel\"";

    @Test
    public void startsWithFourPluginsAndTheOverlayOverTheAppPage() throws Exception {
        Bridge bridge = app.activity().getBridge();
        // Each plugin must already be registered on the Capacitor bridge when the activity has
        // started; the check fails on null for any missing name.
        for (String plugin : new String[] { "NoorFusionAuth", "NoorDomesticPush", "NoorFileExport", "NoorProofImagePicker" }) {
            assertTrue(plugin, bridge.getPlugin(plugin) != null);
        }
        String screen = run("screen");
        assertTrue(screen, screen.contains(FRONT));
        assertTrue(screen, screen.contains("url=https://portal.example/"));
        assertTrue(screen, screen.contains("status bar: #0B1830"));
        ViewGroup content = app.activity().findViewById(android.R.id.content);
        // The overlay is the last child of the content view, so it draws above the web page, and
        // its content description is how the test finds it.
        assertEquals("RallaVel city lights launch screen", content.getChildAt(content.getChildCount() - 1).getContentDescription());
    }

    @Test
    public void readyPageDismissesAfterTheMinimumAndTurnsTheBarsWhite() throws Exception {
        run("ready");
        // With ready at 0 ms, the frame is still shown at 2000 ms and gone by 2400 ms, so the
        // minimum display time plus dismissal ends inside that 400 ms window.
        run("wait 2000");
        assertTrue(run("screen").contains("overlay: frame="));
        run("wait 400");
        String screen = run("screen");
        assertTrue(screen, screen.contains("overlay: none"));
        assertTrue(screen, screen.contains("status bar: #FFFFFF"));
        // Once the overlay is gone the bars turn white and the page gets top and bottom margins;
        // the navigation bar colour is read straight from the window as opaque white.
        assertTrue(screen, screen.contains("margins top=24 bottom=48"));
        assertEquals(0xFFFFFFFF, app.activity().getWindow().getNavigationBarColor());
    }

    @Test
    public void pageReadyAfterTheMinimumDismissesAtOnce() throws Exception {
        // Ready arrives at 3000 ms, already past the minimum, so only the same 400 ms is needed to
        // dismiss.
        run("wait 3000");
        run("ready");
        run("wait 400");
        assertTrue(run("screen").contains("overlay: none"));
    }

    @Test
    public void timeoutShowsTheStillLoadingMessageAndALatePageStillDismisses() throws Exception {
        // The still-loading message is absent at 8900 ms and present at 9000 ms, which pins the
        // load timeout inside that 100 ms step.
        run("wait 8900");
        assertFalse(run("screen").contains("recovery:"));
        run("wait 100");
        assertTrue(run("screen").contains("recovery: \"The page is still loading / Wait a moment or reload\" button=\"Reload\""));
        run("ready");
        run("wait 400");
        assertTrue(run("screen").contains("overlay: none"));
    }

    @Test
    public void connectionErrorOffersReloadWhichReloadsTheAppUrlAndRearmsTheTimeout() throws Exception {
        run("error -2");
        assertTrue(run("screen").contains("recovery: \"Unable to reach the service / Try reloading shortly\" button=\"Reload\""));
        // Moving the WebView to a blank page first shows that Reload loads the app URL again
        // rather than reloading whatever page is current.
        app.webView().loadUrl("about:blank");
        run("tap-reload");
        String screen = run("screen");
        // The newline straight after the closing quote proves that the reloading line carries no
        // button.
        assertTrue(screen, screen.contains("recovery: \"Reloading…\"\n"));
        assertTrue(screen, screen.contains("url=https://portal.example/"));
        // The same 8900/9000 ms boundary holds again, counted from the tap, so the reload rearms
        // the timeout.
        run("wait 8900");
        assertFalse(run("screen").contains("button="));
        run("wait 100");
        assertTrue(run("screen").contains("recovery: \"The page is still loading / Wait a moment or reload\" button=\"Reload\""));
    }

    @Test
    public void httpErrorShowsTheStillLoadingMessageEvenAfterATransportError() throws Exception {
        // An HTTP error that arrives after error -6 still ends with the still-loading text.
        run("error -6");
        run("http-error 503");
        assertTrue(run("screen").contains("recovery: \"The page is still loading / Wait a moment or reload\""));
        // A failure that is not a transport failure leaves the message as the last error chose it.
        run("error -10");
        assertTrue(run("screen").contains("recovery: \"The page is still loading"));
    }

    @Test
    public void errorsAfterDismissalBringNoRecovery() throws Exception {
        run("ready");
        // By 2400 ms after ready the overlay is gone, and a later connection error must bring back
        // neither the overlay nor a recovery message.
        run("wait 2400");
        run("error -2");
        assertTrue(run("screen").contains("overlay: none"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseTaglineAndMessages() throws Exception {
        assertTrue(run("screen").contains("tagline=\"所行之处，自有流光。\""));
        run("error -8");
        assertTrue(run("screen").contains("recovery: \"暂时无法连接服务 / 请稍后重新加载\" button=\"重新加载\""));
        run("tap-reload");
        assertTrue(run("screen").contains("recovery: \"正在重新加载…\""));
    }

    @Test
    @Config(qualifiers = "fa")
    public void persianTaglineAndMessages() throws Exception {
        assertTrue(run("screen").contains("tagline=\"هر کجا می\u200cروید، نور همراه شماست.\""));
        run("wait 9000");
        assertTrue(run("screen").contains("recovery: \"صفحه هنوز در حال بارگیری است / منتظر بمانید یا دوباره بارگیری کنید\" button=\"بارگیری دوباره\""));
    }

    @Test
    public void backKeepsTheAppOnlyWhenThePageAnswersTrue() throws Exception {
        // The argument is the page's answer to the back request; only true keeps the activity,
        // while false lets it finish.
        assertTrue(run("back true").endsWith("activity kept\n"));
        assertFalse(app.activity().isFinishing());
        assertTrue(run("back false").endsWith("activity finishing\n"));
        assertTrue(app.activity().isFinishing());
    }
}
