/* Stand-in for the Alicom fusion-auth SDK's log switch; the stand-in prints nothing. */
package com.alicom.fusion.auth;

public class AlicomFusionLog {
    public static void setLogEnable(boolean enable) {
    }
}
