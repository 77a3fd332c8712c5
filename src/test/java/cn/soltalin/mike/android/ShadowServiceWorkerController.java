// Stand-in for a part of the Android host: Robolectric has no shadow for ServiceWorkerController,
// whose real getInstance() needs the WebView provider. This one hands out a controller that keeps
// the client the app sets, so tests can ask it as the WebView would.
package cn.soltalin.mike.android;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Static because getInstance makes a new controller on each call. The client set through any
     * of them is kept here for the tests to read.
     */
    public static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Only the two abstract methods are given: the settings come back null, and setting a
        // client records it.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient value) {
                client = value;
            }
        };
    }
}
