/*
 * Receives the push SDK's callbacks. Only the client-ID callback does any work: it hands the ID to
 * publishClientId, which saves it and notifies the plugin. Messages, online state, command results
 * and notification events are all ignored.
 */
package app.rallavel.mobile;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class NoorGetuiIntentService extends GTIntentService {
    @Override public void onReceiveClientId(Context context, String clientId) { NoorDomesticPushPlugin.publishClientId(context, clientId); }
    @Override public void onReceiveServicePid(Context context, int pid) {}
    @Override public void onReceiveMessageData(Context context, GTTransmitMessage message) {}
    @Override public void onReceiveOnlineState(Context context, boolean online) {}
    @Override public void onReceiveCommandResult(Context context, GTCmdMessage message) {}
    @Override public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {}
    @Override public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {}
}
