/*
 * Test helper that plays the web side: it launches MainActivity and sends plug-in calls the way
 * Capacitor's JavaScript does, through the WebView's androidBridge interface, then runs the
 * loopers and collects each answer that comes back through window.Capacitor.fromNative.
 */
package cn.com.jalrolin.psci;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

final class WebSide {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final WebView webView = controller.get().getBridge().getWebView();
    private final Map<String, JSONObject> answers = new HashMap<>();
    private int callbackCount;

    /** Sends a call and runs the loopers; returns its callback id. */
    String send(String pluginId, String methodName, String options) throws Exception {
        final String callbackId = String.valueOf(++callbackCount);
        final JSONObject message = new JSONObject()
            .put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        answer(callbackId);
        return callbackId;
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Runs the plug-in thread, then the main looper's due tasks, and returns the call's answer, or null while it is pending. */
    JSONObject answer(String callbackId) throws Exception {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        while (!main.isIdle()) {
            main.runOneTask();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(FROM_NATIVE)) {
                final JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
        return answers.get(callbackId);
    }

    /** The error code of a rejected answer, or null where the call resolved. */
    static String code(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("code");
    }
}
