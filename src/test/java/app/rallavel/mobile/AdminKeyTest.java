/*
 * Drives NoorFusionAuth through the started app and checks its admin key rules. The key id must be
 * the lowercase hex SHA-256 of the public key's SPKI bytes, and a signature must verify as
 * SHA256withECDSA over the decoded challenge bytes. The tests also fix which challenge encodings
 * and sizes are accepted, that a single prompt is open at a time, which origins may use the key,
 * that clearing yields a new key, and how the device unlock check maps prompt outcomes.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class AdminKeyTest extends StartedApp {
    /**
     * Base64url without padding or line breaks; 32 bytes encode to 43 characters.
     */
    private static final int URL_SAFE = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static String challenge(byte[] bytes) {
        return Base64.encodeToString(bytes, URL_SAFE);
    }

    private String sign(String challenge) throws Exception {
        return run("call NoorFusionAuth signAdminChallenge {\"challenge\":\"" + challenge + "\"}");
    }

    @Test
    public void signatureOverTheChallengeVerifiesAgainstThePublicKey() throws Exception {
        JSONObject key = resolved("call NoorFusionAuth getAdminAuthKey");
        byte[] spki = Base64.decode(key.getString("publicKey"), URL_SAFE);
        StringBuilder keyId = new StringBuilder();
        // The digest is written as two lowercase hex digits per byte, and the plugin's keyId must
        // match that text.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(spki)) keyId.append(String.format("%02x", item & 0xff));
        assertEquals(keyId.toString(), key.getString("keyId"));
        assertEquals("ES256", key.getString("algorithm"));

        // Each group of three 0xfb bytes encodes to "-_v7", so the challenge uses both URL-safe
        // characters.
        byte[] bytes = new byte[48];
        Arrays.fill(bytes, (byte) 0xfb);
        assertTrue(sign(challenge(bytes)).contains("opened biometric prompt"));
        String out = run("prompt ok");
        // The text after "resolved " on the reply line is the signed result's JSON.
        JSONObject signed = new JSONObject(out.substring(out.indexOf("resolved ") + 9).trim());
        assertEquals(key.getString("keyId"), signed.getString("keyId"));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // The verifier is fed the raw challenge bytes, not their base64 text.
        verifier.update(bytes);
        assertTrue(verifier.verify(Base64.decode(signed.getString("signature"), URL_SAFE)));

        // The same challenge is signed twice more to check how a cancelled prompt and a failed
        // prompt are reported.
        sign(challenge(bytes));
        assertTrue(run("prompt cancel").contains("rejected ADMIN_AUTH_CANCELLED"));
        sign(challenge(bytes));
        assertTrue(run("prompt error").contains("rejected ADMIN_AUTH_FAILED"));
    }

    @Test
    public void challengeRules() throws Exception {
        resolved("call NoorFusionAuth getAdminAuthKey");
        String canonical = challenge(new byte[32]);
        assertEquals(43, canonical.length());
        // 32 zero bytes encode as 43 'A's. The bad forms are a 31-byte challenge, a padded one,
        // one using '+', one ending in 'B' (43 characters hold 258 bits, so 'B' sets a bit past
        // the 256 that are used), one of 3073 bytes, and an empty one.
        for (String bad : new String[] { challenge(new byte[31]), canonical + "=", canonical.replace('A', '+'),
                canonical.substring(0, 42) + "B", challenge(new byte[3073]), "" }) {
            assertTrue(bad, sign(bad).contains("rejected ADMIN_AUTH_INVALID_CHALLENGE"));
        }
        // 3072 bytes is accepted, so it is the largest challenge size.
        assertTrue(sign(challenge(new byte[3072])).contains("opened biometric prompt"));
        // One prompt at a time.
        assertTrue(sign(canonical).contains("rejected ADMIN_AUTH_BUSY"));
        // Fetching the key is refused as well while a prompt is open.
        assertTrue(run("call NoorFusionAuth getAdminAuthKey").contains("rejected ADMIN_AUTH_BUSY"));
        // Leaving the page cancels the open prompt.
        assertTrue(run("open https://proof-app.example/").contains("rejected ADMIN_AUTH_CANCELLED"));
    }

    @Test
    public void signingNeedsAKeyThePageHasRegistered() throws Exception {
        // No getAdminAuthKey call has run in this test, so signing fails.
        assertTrue(sign(challenge(new byte[32])).contains("rejected ADMIN_AUTH_FAILED"));
    }

    @Test
    public void originRulesAndANewKeyAfterClearing() throws Exception {
        String first = resolved("call NoorFusionAuth getAdminAuthKey").getString("keyId");
        assertEquals(first, resolved("call NoorFusionAuth getAdminAuthKey").getString("keyId"));
        resolved("call NoorFusionAuth clearAdminAuthKey");
        assertNotEquals(first, resolved("call NoorFusionAuth getAdminAuthKey").getString("keyId"));
        // The portal origin may use the key; proof-app.example is refused for all three methods.
        run("open https://www.portal.example/");
        resolved("call NoorFusionAuth getAdminAuthKey");
        run("open https://proof-app.example/");
        for (String method : new String[] { "getAdminAuthKey", "clearAdminAuthKey" }) {
            assertTrue(method, run("call NoorFusionAuth " + method).contains("rejected ADMIN_AUTH_ORIGIN"));
        }
        assertTrue(sign(challenge(new byte[32])).contains("rejected ADMIN_AUTH_ORIGIN"));
    }

    @Test
    public void deviceUnlockCheckFollowsThePrompt() throws Exception {
        assertTrue(run("call NoorFusionAuth authenticateDevice").contains("opened biometric prompt"));
        assertTrue(run("prompt ok").contains("authenticateDevice resolved {}"));
        run("call NoorFusionAuth authenticateDevice");
        // An error from the prompt is reported with its message text.
        assertTrue(run("prompt error").contains("rejected DEVICE_AUTH_FAILED Too many attempts"));
    }
}
