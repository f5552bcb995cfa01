/*
 * The app's host here: Robolectric (sdk 35, the app's own manifest, resources and assets) with
 * the stand-ins of stubs/host installed. The start's session and the tests run under it.
 */
package app.rallavel.mobile.start;

import app.rallavel.mobile.host.BiometricPromptStandIn;
import app.rallavel.mobile.host.SystemWebView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {
    SystemWebView.Feature.class,
    SystemWebView.Compat.class,
    SystemWebView.ServiceWorkers.class,
    SystemWebView.Page.class,
    BiometricPromptStandIn.class
})
public abstract class StartHost {
}
