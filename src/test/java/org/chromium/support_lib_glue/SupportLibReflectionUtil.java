package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

/**
 * Test stand-in for the glue that a WebView APK gives androidx.webkit: it offers only the web
 * message listener, and keeps what the app registers so that a test can post to it.
 */
public final class SupportLibReflectionUtil {
  public static String[] allowedOrigins;
  public static InvocationHandler listener;

  public static InvocationHandler createWebViewProviderFactory() {
    InvocationHandler webView = (proxy, method, args) -> {
      if (method.getName().equals("addWebMessageListener")) {
        allowedOrigins = (String[]) args[1];
        listener = (InvocationHandler) args[2];
      }
      return null;
    };
    return (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? new String[] {"WEB_MESSAGE_LISTENER"}
        : method.getName().equals("createWebView") ? webView : null;
  }
}
