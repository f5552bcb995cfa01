/* Stand-in for the Alicom fusion-auth SDK's event: the message it carries. */
package com.alicom.fusion.auth.error;

public class AlicomFusionEvent {
    private final String errorMsg;

    public AlicomFusionEvent(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
