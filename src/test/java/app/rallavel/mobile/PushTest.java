/*
 * Checks the NoorDomesticPush plugin. initialize needs privacy consent. The client id first
 * arrives later as a clientId event and is then returned by initialize and getStatus.
 * publishClientId saves an id only when it is non-blank after trimming.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends StartedApp {
    @Test
    public void initializeAssignsAClientIdThatReachesThePageAsAnEvent() throws Exception {
        run("call NoorDomesticPush addListener {\"eventName\":\"clientId\"}");
        String out = run("call NoorDomesticPush initialize {\"privacyConsent\":true}");
        // The first initialize resolves with an empty id, and the real id arrives through the
        // listener registered above.
        assertTrue(out, out.contains("NoorDomesticPush.initialize resolved {\"clientId\":\"\"}"));
        int event = out.indexOf("NoorDomesticPush.addListener resolved ");
        assertTrue(out, event > 0);
        // The 38 is the length of the "NoorDomesticPush.addListener resolved " prefix, and the
        // JSON runs to the end of that line.
        String clientId = new JSONObject(out.substring(event + 38, out.indexOf('\n', event))).getString("clientId");
        assertTrue(clientId, clientId.matches("[0-9a-f]{32}"));
        assertEquals(clientId, resolved("call NoorDomesticPush initialize {\"privacyConsent\":true}").getString("clientId"));
        JSONObject status = resolved("call NoorDomesticPush getStatus");
        assertEquals(clientId, status.getString("clientId"));
        assertTrue(status.getBoolean("configured"));
    }

    @Test
    public void initializeRequiresConsent() throws Exception {
        assertTrue(run("call NoorDomesticPush initialize {}").contains("rejected PRIVACY_CONSENT_REQUIRED"));
        assertTrue(run("call NoorDomesticPush initialize {\"privacyConsent\":false}").contains("rejected PRIVACY_CONSENT_REQUIRED"));
        // A refused initialize leaves no client id behind.
        assertEquals("", resolved("call NoorDomesticPush getStatus").getString("clientId"));
    }

    @Test
    public void blankIdNeverOverwritesASavedOne() throws Exception {
        // Spaces around the id are trimmed, and the blank and null ids that follow leave the saved
        // cid-1 in place.
        NoorDomesticPushPlugin.publishClientId(RuntimeEnvironment.getApplication(), " cid-1 ");
        NoorDomesticPushPlugin.publishClientId(RuntimeEnvironment.getApplication(), "  ");
        NoorDomesticPushPlugin.publishClientId(RuntimeEnvironment.getApplication(), null);
        assertEquals("cid-1", resolved("call NoorDomesticPush getStatus").getString("clientId"));
    }
}
