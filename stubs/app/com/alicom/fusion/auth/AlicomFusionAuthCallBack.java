/* Stand-in for the Alicom fusion-auth SDK's callback interface: the members the app overrides. */
package com.alicom.fusion.auth;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

public interface AlicomFusionAuthCallBack {
    AlicomFusionAuthToken onSDKTokenUpdate();
    void onSDKTokenAuthSuccess();
    void onSDKTokenAuthFailure(AlicomFusionAuthToken token, AlicomFusionEvent event);
    void onVerifySuccess(String featureToken, String nodeName, AlicomFusionEvent event);
    void onHalfWayVerifySuccess(String featureToken, String nodeName, AlicomFusionEvent event, HalfWayVerifyResult result);
    void onVerifyFailed(AlicomFusionEvent event, String requestToken);
    void onTemplateFinish(AlicomFusionEvent event);
    void onVerifyInterrupt(AlicomFusionEvent event);
    String onGetPhoneNumberForVerification(String scene, AlicomFusionEvent event);
    void onAuthEvent(AlicomFusionEvent event);
}
