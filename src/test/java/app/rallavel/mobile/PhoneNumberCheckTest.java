/*
 * Runs the phone-number check through NoorFusionAuth authenticate. The first call asks for the
 * phone-state permission, and the grant or denial settles it, while later calls resolve or reject
 * at once. The tests cover the token, the denied path, invalid input and the rule that only one
 * check may be open at a time.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PhoneNumberCheckTest extends StartedApp {
    /**
     * The template fills in authToken and schemeCode; %s takes the phone number, spaces included.
     */
    private static final String CHECK = "call NoorFusionAuth authenticate {\"authToken\":\"t1\",\"schemeCode\":\"s1\",\"phoneNumber\":\"%s\"}";

    @Test
    public void grantedPermissionRunsTheSceneWithTheSuppliedNumber() throws Exception {
        assertTrue(run(String.format(CHECK, "138 0013 8000")).contains("opened permission request android.permission.READ_PHONE_STATE"));
        String out = run("grant");
        // Skips past the nine characters of "resolved " to parse the JSON reply.
        JSONObject result = new JSONObject(out.substring(out.indexOf("resolved ") + 9).trim());
        assertEquals(64, result.getString("verifyToken").length());
        assertEquals("NumberVerify", result.getString("nodeName"));
        // The token is bound to the number: another number gives another token.
        JSONObject other = resolved(String.format(CHECK, "13900139000"));
        // Permission was already granted, so the second call resolved without a prompt; resolved()
        // would have thrown on any other reply.
        assertTrue(!other.getString("verifyToken").equals(result.getString("verifyToken")));
    }

    @Test
    public void deniedPermissionRejects() throws Exception {
        run(String.format(CHECK, "13800138000"));
        assertTrue(run("deny").contains("rejected PHONE_PERMISSION_REQUIRED"));
    }

    @Test
    public void rejectionBranches() throws Exception {
        run(String.format(CHECK, "13800138000"));
        run("grant");
        assertTrue(run("call NoorFusionAuth authenticate {\"authToken\":\"t1\",\"phoneNumber\":\"13800138000\"}").contains("rejected INVALID_INPUT"));
        assertTrue(run("call NoorFusionAuth authenticate {\"authToken\":\" \",\"schemeCode\":\"s1\"}").contains("rejected INVALID_INPUT"));
        // A five-digit number reaches the check and then fails verification, unlike the missing or
        // blank fields above, which are refused as input errors.
        assertTrue(run(String.format(CHECK, "13800")).contains("rejected AUTH_NOT_COMPLETED Phone number could not be verified"));
        // The trailing & leaves this call open when run returns; the next output shows it
        // resolving after the second call is refused.
        run(String.format(CHECK, "13800138000") + " &");
        String out = run(String.format(CHECK, "13800138000"));
        assertTrue(out, out.contains("rejected AUTH_IN_PROGRESS"));
        assertTrue(out, out.contains("authenticate resolved {\"verifyToken\""));
        // The slot is free again once the open check has settled.
        assertTrue(run(String.format(CHECK, "13800138000")).contains("resolved"));
    }
}
