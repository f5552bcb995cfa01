/* Stand-in for the Alicom fusion-auth SDK's half-way node answer; it keeps the app's verdict. */
package com.alicom.fusion.auth;

public class HalfWayVerifyResult {
    private boolean verified;

    public void verifyResult(boolean verified) {
        this.verified = verified;
    }
}
