// Test-side shadow for the Android host's WebView: Robolectric's own keeps only the last script the
// app asked it to run; this one keeps every script and its callback, in order.
package cn.soltalin.mike.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super first keeps ShadowWebView's own record of the last script. The two lists
        // take every call, null callbacks included, so index i in scripts always matches index i
        // in callbacks.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }
}
