/*
 * Covers the in-app privacy page, which shows a title and loads only https addresses. It also
 * covers the device token calls that store, load and clear one token through NoorFusionAuth.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrivacyAndDeviceTokenTest extends StartedApp {
    @Test
    public void privacyPageShowsItsNameAndLoadsOnlyHttpsPages() throws Exception {
        run("privacy Terms https://portal.example/terms");
        assertTrue(run("screen").contains("privacy: title=\"Terms\" url=https://portal.example/terms"));
        run("privacy Terms http://portal.example/terms");
        assertTrue(run("screen").contains("privacy: title=\"Terms\" url=null"));
        // When the line gives only a URL, that single argument is the address and the page falls
        // back to a fixed default title.
        run("privacy https://portal.example/terms");
        assertTrue(run("screen").contains("privacy: title=\"隐私与服务协议\" url=https://portal.example/terms"));
    }

    @Test
    public void deviceTokenIsStoredLoadedAndCleared() throws Exception {
        String token = "t0k3n-0123456789abcdefghijklmnopqrstuvwxyz";
        // The token's surrounding spaces are trimmed, so it loads back exactly; after clearing,
        // load gives an empty string rather than an error.
        resolved("call NoorFusionAuth storeDeviceToken {\"token\":\" " + token + " \"}");
        assertEquals(token, resolved("call NoorFusionAuth loadDeviceToken").getString("token"));
        resolved("call NoorFusionAuth clearDeviceToken");
        assertEquals("", resolved("call NoorFusionAuth loadDeviceToken").getString("token"));
    }

    @Test
    public void shortTokenIsRefused() throws Exception {
        // After trimming, 40 characters are accepted and 39 are refused, and a missing token is
        // refused the same way.
        String out = run("call NoorFusionAuth storeDeviceToken {\"token\":\"   0123456789012345678901234567890123456789\"}");
        assertTrue(out, out.contains("resolved"));
        out = run("call NoorFusionAuth storeDeviceToken {\"token\":\" 012345678901234567890123456789012345678 \"}");
        assertTrue(out, out.contains("rejected INVALID_DEVICE_TOKEN"));
        out = run("call NoorFusionAuth storeDeviceToken {}");
        assertTrue(out, out.contains("rejected INVALID_DEVICE_TOKEN"));
    }
}
