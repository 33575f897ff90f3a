package accenture.cas.ngm.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The page's part of Cordova's bridge, for a MainActivity running under Robolectric: the gap_init
 * prompt through the WebChromeClient, then _cordovaNative.exec for each call. Replies are what
 * Cordova hands to the page: exec's answer and the script it evaluates in the web view.
 */
public class PageBridge {

    /** NativeToJsMessageQueue's EvalBridgeMode: replies arrive through evaluateJavascript. */
    private static final int EVAL_BRIDGE_MODE = 3;
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    private final ShadowWebView webView;
    private final int secret;
    private int nextCallbackId = 1;
    private String lastScript = null;

    public PageBridge(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = findWebView(activity.getWindow().getDecorView());
        if (view == null) {
            throw new IllegalStateException("The activity shows no web view: the launch URL was not loaded.");
        }
        webView = shadowOf(view);
        Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[] { receiverType },
                (proxy, method, args) -> null);
        JsPromptResult prompt = ReflectionHelpers.callConstructor(JsPromptResult.class, ClassParameter.from(receiverType, receiver));
        webView.getWebChromeClient().onJsPrompt(view, ORIGIN, "", "gap_init:" + EVAL_BRIDGE_MODE, prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Calls a plugin action as cordova.exec does and waits for the reply to its callback.
     * @return the replies Cordova handed to the page, in order
     */
    public String exec(String service, String action, String argsJson, long timeoutMillis) throws Exception {
        String callbackId = service + nextCallbackId++;
        Object api = webView.getJavascriptInterface("_cordovaNative");
        Method exec = api.getClass().getMethod("exec", int.class, String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        StringBuilder replies = new StringBuilder();
        String answer = (String) exec.invoke(api, secret, service, action, callbackId, argsJson);
        if (answer != null && !answer.isEmpty()) {
            replies.append(answer).append('\n');
        }
        long end = System.currentTimeMillis() + timeoutMillis;
        while (replies.indexOf("'" + callbackId + "'") < 0 && replies.indexOf(" " + callbackId + " ") < 0
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript)) {
                lastScript = script;
                replies.append(script).append('\n');
            }
            Thread.sleep(10);
        }
        return replies.toString();
    }
}
