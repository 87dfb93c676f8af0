/*
 * Single shared bridge between page script and native code: the page calls invoke, which passes
 * the function name and parameter string to the registered listener, and native code calls the
 * execute methods to run script in the page through that same listener. Without a listener every
 * call is dropped.
 */
package es.valvonex.paciente;

import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class NativeWebAppInterface {
    private static NativeWebAppInterface instance;

    public interface NativeWebAppInterfaceListener {
        void onCordovaRequest(String functionName, String paramsObject);
        void executeJavascript(String method, String params);
    }

    private NativeWebAppInterfaceListener listener;

    public static NativeWebAppInterface getInstance() {
        if (instance == null) instance = new NativeWebAppInterface();
        return instance;
    }

    public void setListener(NativeWebAppInterfaceListener listener) {
        this.listener = listener;
    }

    /**
     * Annotated for both Crosswalk and the platform WebView so either can expose it to script.
     */
    @JavascriptInterface
    @android.webkit.JavascriptInterface
    public void invoke(String functionName, String paramsString) {
        Log.i("nativebridge", "invoke native function");
        if (listener != null) {
            listener.onCordovaRequest(functionName, paramsString);
        }
    }

    public void executeJavascript(String method, String params) {
        Log.i("nativebridge", "execute javascript");
        if (listener != null) {
            listener.executeJavascript(method, params);
        }
    }

    public void executeNativeCallback(String method, String params) {
        Log.i("nativebridge", "execute NativeCallback");
        if (listener != null) {
            // Builds two quoted string arguments; for example, conferenceFinished with empty
            // params gives 'conferenceFinished','' for nativeBridge.callback.
            String paramsJs = "'" + method + "','" + params + "'";
            listener.executeJavascript("nativeBridge.callback", paramsJs);
        }
    }
}
