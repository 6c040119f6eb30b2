/*
 * Hosts the web app in a full-screen WebView and links it to a native video player that shares the
 * same root layout. onCreate builds the root, the WebView and a NativePlayerController. It then
 * wires a message listener that passes JSON commands from the home origin's main frame to that
 * controller. The WebViewClient keeps navigation on two hosts, sends other main-frame links to
 * outside apps and shows an error panel when a main-frame load fails. The WebChromeClient answers
 * microphone requests and HTML fullscreen. Back goes to the native player first, then fullscreen,
 * then an open web dialog, then history.
 */
package show.madar.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Loaded at startup and again by the error panel's retry button.
   */
  private static final String HOME = "https://media.example/?tv=1";
  private WebView web;
  /**
   * Non-null while a page's fullscreen view covers the root; set in onShowCustomView and cleared
   * in onHideCustomView together with fullScreenCallback.
   */
  private View fullScreen;
  private WebChromeClient.CustomViewCallback fullScreenCallback;
  private FrameLayout root;
  /**
   * At most one web audio request parked while the system permission dialog is open; null when
   * none is waiting.
   */
  private android.webkit.PermissionRequest pendingAudio;
  private NativePlayerController nativePlayer;
  private LinearLayout errorPanel;
  /**
   * Reset on every page start, so only a main-frame failure during the current load keeps the
   * error panel up when the page finishes.
   */
  private boolean mainPageFailed;
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keep the Android TV status/navigation bars hidden whenever focus returns.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // Children stack in the order they are added, so views added later draw over the WebView.
    root=new FrameLayout(this); root.setBackgroundColor(Color.rgb(11,16,32)); setContentView(root);
    // The controller must exist before the listener below, whose callback uses it.
    web=new WebView(this); nativePlayer=new NativePlayerController(this,root,web);
    if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)){
      // The listener is exposed only to pages from this origin. The check inside adds the
      // main-frame test, so messages from iframes are dropped.
      WebViewCompat.addWebMessageListener(web,"MadarPlayer",java.util.Collections.singleton("https://media.example"),(view,message,source,isMain,reply)->{
        if(isMain&&"https".equals(source.getScheme())&&"media.example".equals(source.getHost())){
          // Malformed JSON is dropped without notice; the command runs on the UI thread because
          // the controller adds and removes views.
          try{JSONObject command=new JSONObject(message.getData());runOnUiThread(()->nativePlayer.handle(command));}catch(Exception ignored){}
        }
      });
    }
    web.setBackgroundColor(Color.rgb(11,16,32)); web.setFocusable(true); web.setFocusableInTouchMode(true);
    // Appends a token to the default user agent instead of replacing it.
    WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setUserAgentString(s.getUserAgentString()+" MADAR-TV/11 Android TV");
    s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
    CookieManager.getInstance().setAcceptCookie(true);
    // Https pages on either host load in place. Any other main-frame URL, including http on the
    // same host, is handed to an outside ACTION_VIEW activity and cancelled, even when no app can
    // open it. Subframe URLs on other hosts still load inside the WebView.
    web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest req){Uri u=req.getUrl();if("https".equals(u.getScheme())&&("media.example".equals(u.getHost())||"media-alt.example".equals(u.getHost())))return false;if(req.isForMainFrame()){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){}return true;}return false;}
      @Override public void onPageStarted(WebView view,String url,Bitmap icon){mainPageFailed=false;}
      @Override public void onPageFinished(WebView view,String url){
        // Removes a panel left by an earlier failed load, but only when this load did not fail.
        if(!mainPageFailed)hideError();
        // Gives focus back to the page so the D-pad keeps working after each load.
        web.requestFocus();
        // Pages on the alternate host do not get this script.
        if(url.startsWith("https://media.example/")){
          // Update the service worker and reload once when a new one takes
          // control, but never while a watch page is open.
          web.evaluateJavascript(
            "(function(){if(!('serviceWorker' in navigator))return;navigator.serviceWorker.getRegistration('/').then(function(r){if(!r)return;navigator.serviceWorker.addEventListener('controllerchange',function(){if(sessionStorage.getItem('madar.tv.nativeSwRefreshed'))return;if(location.pathname.startsWith('/watch/')||location.pathname.startsWith('/downloads/watch/'))return;sessionStorage.setItem('madar.tv.nativeSwRefreshed','1');location.reload()});r.update().then(function(){if(r.waiting)r.waiting.postMessage({type:'SKIP_WAITING'})})})})()",
            null);
        }
      }
      // Failures of subresources are ignored; only a main-frame failure raises the panel.
      @Override public void onReceivedError(WebView view,WebResourceRequest req,android.webkit.WebResourceError error){if(req.isForMainFrame()){mainPageFailed=true;showError();}}});
    // Grants only a request for exactly one resource, audio capture, from the app's hosts;
    // anything else is denied. Without the runtime permission, the request is parked and answered
    // in onRequestPermissionsResult; a second one while one is parked is denied at once.
    web.setWebChromeClient(new WebChromeClient(){@Override public void onPermissionRequest(android.webkit.PermissionRequest request){runOnUiThread(()->{Uri u=request.getOrigin();if(!"https".equals(u.getScheme())||!("media.example".equals(u.getHost())||"media-alt.example".equals(u.getHost()))||request.getResources().length!=1||!android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])){request.deny();return;}if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){request.grant(new String[]{android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});return;}if(pendingAudio!=null){request.deny();return;}pendingAudio=request;requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},101);});}
      // Drops the parked request so a later permission result does not answer a cancelled request.
      @Override public void onPermissionRequestCanceled(android.webkit.PermissionRequest request){if(pendingAudio==request)pendingAudio=null;}
      // A second fullscreen request while one is shown is ended at once. The WebView is hidden but
      // kept in the layout, so its page state survives.
      @Override public void onShowCustomView(View view,CustomViewCallback cb){if(fullScreen!=null){cb.onCustomViewHidden();return;}fullScreen=view;fullScreenCallback=cb;web.setVisibility(View.GONE);root.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));}
      // Does nothing when no fullscreen view is shown. onBackPressed also calls this to leave
      // fullscreen.
      @Override public void onHideCustomView(){if(fullScreen==null)return;root.removeView(fullScreen);fullScreen=null;web.setVisibility(View.VISIBLE);if(fullScreenCallback!=null)fullScreenCallback.onCustomViewHidden();fullScreenCallback=null;}});
    // The WebView is the first child added, so the player, the fullscreen view and the error panel
    // all cover it.
    root.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); web.loadUrl(HOME);
  }
  /**
   * Returns early if a panel already exists, so repeated failures build only one panel.
   */
  private void showError(){
    if(errorPanel!=null)return;
    errorPanel=new LinearLayout(this);errorPanel.setOrientation(LinearLayout.VERTICAL);errorPanel.setGravity(Gravity.CENTER);errorPanel.setBackgroundColor(Color.rgb(11,16,32));
    TextView message=new TextView(this);message.setText("تعذر الاتصال بمدار. تحقق من الإنترنت ثم أعد المحاولة.");message.setTextColor(Color.WHITE);message.setTextSize(24);message.setGravity(Gravity.CENTER);errorPanel.addView(message);
    // Removes the panel before reloading so that a new failure can build a fresh one.
    Button retry=new Button(this);retry.setText("إعادة المحاولة");retry.setOnClickListener(v->{hideError();web.loadUrl(HOME);});errorPanel.addView(retry);
    Button vault=new Button(this);vault.setText("فتح تنزيلاتي دون اتصال");vault.setOnClickListener(v->{hideError();web.loadUrl("https://media.example/downloads");});errorPanel.addView(vault);
    // Focus goes to retry so the D-pad can press it straight away.
    root.addView(errorPanel,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));retry.requestFocus();
  }
  private void hideError(){if(errorPanel!=null){root.removeView(errorPanel);errorPanel=null;web.requestFocus();}}
  /**
   * An empty result array, as when the dialog is dismissed, counts as a denial. The parked slot is
   * cleared either way.
   */
  @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==101&&pendingAudio!=null){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)pendingAudio.grant(new String[]{android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});else pendingAudio.deny();pendingAudio=null;}}
  @Override public void onBackPressed(){
    // The native player closes with a back event to the page and leaves the WebView and its
    // history untouched.
    if(nativePlayer!=null&&nativePlayer.isOpen()){nativePlayer.close(true);return;}
    if(fullScreen!=null){web.getWebChromeClient().onHideCustomView();return;}
    // Let the web app close an open dialog first. Returns true when it consumed Back.
    String script="(function(){var d=document.querySelector('dialog[open]');if(!d)return false;d.dispatchEvent(new Event('cancel',{cancelable:true}));d.close();return true})()";
    // The callback gets the script's value encoded as JSON. Only the text true counts as handled;
    // any other value falls through to history.
    web.evaluateJavascript(script,result->{
      if("true".equals(result))return;
      // At the start of history, Back closes the activity.
      if(web.canGoBack())web.goBack();else finish();
    });
  }
  /**
   * Closes the player without a back event, then detaches the WebView before destroying it.
   */
  @Override protected void onDestroy(){if(nativePlayer!=null)nativePlayer.close(false);if(web!=null){root.removeView(web);web.destroy();}super.onDestroy();}
}
