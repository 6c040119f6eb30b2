package show.madar.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
  /**
   * APP is the only origin these tests treat as the app's main host. The invalid play URLs are
   * built from STREAM by changing its scheme, host, port or path.
   */
  static final String APP = "https://media.example", STREAM = APP + "/api/v1/playback/stream/7";

  /** ShadowWebView keeps only the last script; the events need all of them. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * The list is static because Robolectric makes a shadow per WebView, so start() clears it
     * before each test; otherwise scripts from an earlier test would show up in events().
     */
    static final List<String> scripts = new ArrayList<>();
    /**
     * Records the script before delegating, so getLastEvaluatedJavascript and its callback keep
     * working for tests that answer the page.
     */
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
    /** Where androidx.webkit looks for the WebView APK's glue: the test's stand-in. */
    @Implementation protected static ClassLoader getWebViewClassLoader() { return RecordingWebView.class.getClassLoader(); }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  ViewGroup root;
  WebView web;
  /**
   * Read from the activity's private nativePlayer field, so tests can call handle directly and
   * skip the message path that theAppsMainFrameCommandsThePlayer covers.
   */
  NativePlayerController player;

  /**
   * setup() takes the activity through create, start and resume, which is what builds the layout.
   * The WebView is expected as the first child of the single view inside the content frame.
   */
  @Before public void start() throws Exception {
    RecordingWebView.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    player = (NativePlayerController) field(activity, "nativePlayer");
  }

  /**
   * getDeclaredField looks only at the object's own class, not its superclasses, so a field
   * inherited from a parent class throws NoSuchFieldException here.
   */
  static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /**
   * The leading .* is greedy, so a script yields the last "type" value it contains; a script with
   * {"type":"playing","sessionId":"s1"} gives "playing". Scripts that don't name the player event
   * are skipped, because a non-matching string would pass through replaceAll unchanged.
   */
  List<String> events() {
    List<String> types = new ArrayList<>();
    for (String s : RecordingWebView.scripts)
      if (s.contains("madar-native-player")) types.add(s.replaceAll(".*\"type\":\"(\\w+)\".*", "$1"));
    return types;
  }

  /**
   * The proxy answers only getUrl and isForMainFrame and returns null for every other method. A
   * call to any other method with a primitive return type would therefore throw
   * NullPointerException.
   */
  static WebResourceRequest request(String url, boolean main) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? (Object) main : null);
  }

  /**
   * Tests chain further put calls on the result to add title, resumeMs, subtitles or live.
   */
  static JSONObject play(String id, String url, String type) throws Exception {
    return new JSONObject().put("action", "play").put("sessionId", id).put("url", url).put("type", type);
  }

  /**
   * Index 1 holds the PlayerView only while a player is open; at other times this cast fails.
   */
  ExoPlayer exo() { return (ExoPlayer) ((PlayerView) root.getChildAt(1)).getPlayer(); }

  /** The Player.Listener that the controller added to its ExoPlayer. */
  Player.Listener listener() throws Exception {
    // Walks media3's private ListenerSet.listeners, unwraps each holder's listener field, and
    // returns the first one declared inside NativePlayerController. This relies on those private
    // field names.
    Field set = ListenerSet.class.getDeclaredField("listeners");
    set.setAccessible(true);
    for (Object holder : (Iterable<?>) set.get(field(exo(), "listeners"))) {
      Object l = field(holder, "listener");
      if (l.getClass().getEnclosingClass() == NativePlayerController.class) return (Player.Listener) l;
    }
    throw new AssertionError("no listener");
  }

  /**
   * Moves the main looper's clock forward by ms and runs the tasks due by then; tasks scheduled
   * later stay queued.
   */
  void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /**
   * The flags are compared for equality, so any extra system UI flag fails the test.
   */
  @Test public void startsFullScreenOnTheHomePage() {
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags);
    assertEquals("https://media.example/?tv=1", shadowOf(web).getLastLoadedUrl());
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
    assertTrue(s.getUserAgentString().endsWith(" MADAR-TV/11 Android TV"));
    assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    assertTrue(CookieManager.getInstance().acceptCookie());
  }

  /**
   * The message proxy returns data from getData and an empty port array from getPorts. Any call on
   * the final handler runs its first argument as a Callable and returns the result.
   */
  void post(String data, String origin, boolean mainFrame) {
    InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? data : m.getName().equals("getPorts") ? new InvocationHandler[0] : null;
    BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, SupportLibReflectionUtil.listener)
        .onPostMessage(web, message, Uri.parse(origin), mainFrame, (p, m, a) -> ((Callable<?>) a[0]).call());
  }

  /**
   * None of the first four posts opens the player: one comes from a subframe, one from another
   * host, one over http, and one is malformed JSON. Only a main-frame post from APP does. The
   * media-alt host is refused here even though the navigation test keeps it in the WebView.
   */
  @Test public void theAppsMainFrameCommandsThePlayer() throws Exception {
    assertEquals(List.of(APP), List.of(SupportLibReflectionUtil.allowedOrigins));
    String command = play("s1", STREAM, "hls").toString();
    post(command, APP, false);
    post(command, "https://media-alt.example", true);
    post(command, "http://media.example", true);
    post("{not json", APP, true);
    assertFalse(player.isOpen());
    post(command, APP, true);
    assertTrue(player.isOpen());
  }

  /**
   * Returning false keeps the load in the WebView; this happens for APP, for media-alt and for any
   * subframe. An http main-frame link returns true and is handed out as an ACTION_VIEW intent.
   * After checkActivities(true), starting an activity that nothing resolves throws, and the method
   * still returns true.
   */
  @Test public void appHostsStayInTheWebViewAndOtherMainFrameLinksOpenElsewhere() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, request(APP + "/watch/1", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://media-alt.example/", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://media.example/", true)));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("http://media.example/"), opened.getData());
    // No app can open it: the link is dropped, not loaded.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
  }

  /**
   * A subresource error adds nothing. Two main-frame errors during one load still leave a single
   * panel, and its second child takes focus. Clicking the third child loads APP/downloads.
   * Clicking the second child removes the panel and reloads the home URL with tv=1.
   */
  @Test public void aFailedMainDocumentShowsOneOfflinePanel() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onReceivedError(web, request(APP + "/app.js", false), null);
    assertEquals(1, root.getChildCount());
    client.onPageStarted(web, APP, null);
    client.onReceivedError(web, request(APP, true), null);
    client.onReceivedError(web, request(APP, true), null);
    assertEquals(2, root.getChildCount());
    ViewGroup panel = (ViewGroup) root.getChildAt(1);
    assertTrue(panel.getChildAt(1).isFocused());
    // The failed load still finishes; the panel stays until a page finishes without a main-frame error.
    client.onPageFinished(web, APP);
    assertEquals(2, root.getChildCount());
    client.onPageStarted(web, APP, null);
    client.onPageFinished(web, APP);
    assertEquals(1, root.getChildCount());
    panel.getChildAt(2).performClick();
    assertEquals(APP + "/downloads", shadowOf(web).getLastLoadedUrl());
    client.onReceivedError(web, request(APP, true), null);
    ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
    assertEquals(1, root.getChildCount());
    assertEquals(APP + "/?tv=1", shadowOf(web).getLastLoadedUrl());
  }

  /**
   * A finished page on media-alt evaluates no script at all; only an APP page triggers the service
   * worker refresh script.
   */
  @Test public void finishedAppPagesRefreshTheServiceWorker() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageFinished(web, "https://media-alt.example/");
    assertTrue(RecordingWebView.scripts.isEmpty());
    client.onPageFinished(web, APP + "/browse");
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("serviceWorker.getRegistration('/')"));
  }

  /**
   * answer holds "deny" or "grant" followed by the resources, and stays null while the request has
   * not been answered.
   */
  static class Request extends PermissionRequest {
    final String origin; final String[] resources; String answer;
    Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { answer = "grant " + String.join(",", granted); }
    @Override public void deny() { answer = "deny"; }
  }

  /** Answers the runtime request as the system does, through the activity's result. */
  void answerRecordAudio(int result) {
    // Takes the permission request the activity started for a result and feeds back the name and
    // result arrays under the extra keys the permission result is read from.
    Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
        new String[] {Manifest.permission.RECORD_AUDIO}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
  }

  /**
   * Requests from another host, over http, for video, or for audio together with video are all
   * denied without asking the system.
   */
  @Test public void onlyAudioCaptureFromTheAppHostsIsGranted() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    for (Request r : new Request[] {new Request("https://other.example", audio), new Request("http://media.example", audio),
        new Request(APP, video), new Request(APP, audio, video)}) {
      chrome.onPermissionRequest(r);
      assertEquals(r.origin, "deny", r.answer);
    }
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // The media-alt audio request starts a runtime request with code 101 and waits. Another
    // request that arrives while it is pending is denied at once, and the DENIED result then
    // denies r[0]. r[1] is cancelled before the GRANTED result, so it stays unanswered. r[2] is
    // granted by its result, and r[3] is granted at once because the permission is already held.
    Request[] r = {new Request("https://media-alt.example", audio), new Request(APP, audio), new Request(APP, audio), new Request(APP, audio)};
    chrome.onPermissionRequest(r[0]);
    assertNull(r[0].answer);
    assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    Request second = new Request(APP, audio);
    chrome.onPermissionRequest(second);
    assertEquals("deny", second.answer);
    answerRecordAudio(PackageManager.PERMISSION_DENIED);
    chrome.onPermissionRequest(r[1]);
    chrome.onPermissionRequestCanceled(r[1]);
    answerRecordAudio(PackageManager.PERMISSION_GRANTED);
    chrome.onPermissionRequest(r[2]);
    answerRecordAudio(PackageManager.PERMISSION_GRANTED);
    shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
    chrome.onPermissionRequest(r[3]);
    assertEquals(Arrays.asList("deny", null, "grant " + audio, "grant " + audio), Arrays.asList(r[0].answer, r[1].answer, r[2].answer, r[3].answer));
  }

  /**
   * A second onShowCustomView while one view is showing calls its own callback at once and leaves
   * the first view in place. The first hide calls the first callback once, and the second hide
   * changes nothing.
   */
  @Test public void fullscreenVideoReplacesTheWebViewUntilHidden() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    int[] hidden = new int[2];
    View video = new View(activity);
    chrome.onShowCustomView(video, () -> hidden[0]++);
    assertSame(video, root.getChildAt(1));
    assertEquals(View.GONE, web.getVisibility());
    chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
    assertEquals(0, hidden[0]);
    assertEquals(1, hidden[1]);
    assertEquals(2, root.getChildCount());
    chrome.onHideCustomView();
    chrome.onHideCustomView();
    assertEquals(1, hidden[0]);
    assertEquals(1, root.getChildCount());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  /**
   * Back presses are handled in order. With the player open, a press closes it and sends "back",
   * and the custom view stays. The next press hides the custom view. Then the page is asked
   * whether a dialog is open: "true" ends the press there, while "false" goes back in history if
   * it can and otherwise finishes the activity.
   */
  @Test public void backClosesThePlayerThenFullscreenThenADialogThenHistory() throws Exception {
    player.handle(play("s1", STREAM, "hls"));
    shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> {});
    activity.onBackPressed();
    assertFalse(player.isOpen());
    assertEquals("back", events().get(events().size() - 1));
    assertEquals(2, root.getChildCount());
    activity.onBackPressed();
    assertEquals(1, root.getChildCount());
    activity.onBackPressed();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("dialog[open]"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  /**
   * The title is cut to 90 characters. Only the subtitle under APP's playback subtitles path is
   * kept: the one on another path and the non-object entry are dropped. resumeMs 5000 seeks to
   * 5000 ms.
   */
  @Test public void playOpensThePlayerWithTheLoadingOverlayAndEndsInANetworkError() throws Exception {
    String title = "T".repeat(95);
    player.handle(play("s1", STREAM + "/master.m3u8", "hls").put("title", title).put("resumeMs", 5000)
        .put("subtitles", new JSONArray().put(new JSONObject().put("url", APP + "/api/v1/playback/subtitles/7/ar.vtt").put("lang", "ar"))
            .put(new JSONObject().put("url", APP + "/other/en.vtt").put("lang", "en")).put("not an object")));
    assertTrue(player.isOpen());
    assertEquals(3, root.getChildCount());
    ViewGroup content = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
    assertTrue(content.getChildAt(0) instanceof ImageView);
    assertEquals("MADAR  •  مدار", ((TextView) content.getChildAt(1)).getText().toString());
    assertEquals(title.substring(0, 90), ((TextView) content.getChildAt(2)).getText().toString());
    assertTrue(content.getChildAt(3) instanceof ProgressBar);
    assertEquals("Preparing your stream", ((TextView) content.getChildAt(4)).getText().toString());
    MediaItem.LocalConfiguration item = exo().getCurrentMediaItem().localConfiguration;
    assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType);
    assertEquals(1, item.subtitleConfigurations.size());
    assertEquals(MimeTypes.TEXT_VTT, item.subtitleConfigurations.get(0).mimeType);
    assertEquals("ar", item.subtitleConfigurations.get(0).language);
    assertEquals(5000, exo().getCurrentPosition());
    // Waits up to 30 seconds of wall clock for the stream load to fail. Each pass advances the
    // main looper by 100 ms and sleeps 10 ms so the playback thread can run. The controller then
    // closes itself and posts an error event with an IO error code for the session.
    long end = System.currentTimeMillis() + 30_000;
    while (player.isOpen() && System.currentTimeMillis() < end) {
      idle(100);
      Thread.sleep(10);
    }
    assertFalse(player.isOpen());
    assertEquals(1, root.getChildCount());
    String last = RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    assertTrue(last, last.contains("\"type\":\"error\",\"sessionId\":\"s1\"") && last.contains("\"code\":\"ERROR_CODE_IO_"));
  }

  /**
   * The rejected commands have an empty session id, an 81-character id, http, another host, an
   * explicit :443 port, a path outside the stream API, and the unknown type dash; a pause action
   * is rejected too.
   */
  @Test public void onlyValidPlayCommandsOpenAPlayerWithTheirTypesMimeType() throws Exception {
    String[][] ignored = {{"", STREAM, "hls"}, {"x".repeat(81), STREAM, "hls"}, {"s", STREAM.replace("https", "http"), "hls"},
        {"s", STREAM.replace("media", "media-alt"), "hls"}, {"s", STREAM.replace(".example", ".example:443"), "hls"},
        {"s", STREAM.replace("stream", "other"), "hls"}, {"s", STREAM, "dash"}};
    for (String[] c : ignored) {
      player.handle(play(c[0], c[1], c[2]));
      assertFalse(String.join(" ", c), player.isOpen());
    }
    player.handle(play("s", STREAM, "hls").put("action", "pause"));
    assertFalse(player.isOpen());
    // An 80-character session id is accepted. With live set, resumeMs is ignored and playback
    // starts at 0. mpegts and matroska map to their MIME types, and progressive maps to none. Each
    // play replaces the previous one, so the root keeps three children.
    String[][] types = {{"mpegts", "video/mp2t"}, {"matroska", "video/x-matroska"}, {"progressive", null}};
    for (String[] t : types) {
      player.handle(play("x".repeat(80), STREAM, t[0]).put("live", true).put("resumeMs", 5000));
      assertEquals(3, root.getChildCount());
      assertEquals(t[1], exo().getCurrentMediaItem().localConfiguration.mimeType);
      assertEquals(0, exo().getCurrentPosition());
    }
    // No title: the overlay holds logo, brand, spinner and text.
    assertEquals(4, ((ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0)).getChildCount());
  }

  /**
   * The expected events trace as follows. The play sends buffering, the first frame sends playing,
   * and READY sends playing again. BUFFERING sends buffering and shows the overlay after exactly
   * 900 ms: 899 ms is not enough and one more ms is. A READY after more than 750 ms of wall-clock
   * stall sends stall and then playing. A short buffering sends only buffering and playing, and
   * ENDED closes the player with ended. Exactly two position reports come during the idled time,
   * and every script carries session s1.
   */
  @Test public void playbackIsReportedToThePageTaggedWithTheSession() throws Exception {
    player.handle(play("s1", STREAM, "progressive"));
    // Holds ExoPlayer's own thread so that its network error stays away while the listener is driven.
    shadowOf(exo().getPlaybackLooper()).pause();
    Player.Listener l = listener();
    View overlay = root.getChildAt(2);
    l.onRenderedFirstFrame();
    assertEquals(View.GONE, overlay.getVisibility());
    l.onPlaybackStateChanged(Player.STATE_READY);
    l.onPlaybackStateChanged(Player.STATE_BUFFERING);
    idle(899);
    assertEquals(View.GONE, overlay.getVisibility());
    idle(1);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    idle(100);
    Thread.sleep(750); // the stall is measured on the wall clock
    l.onPlaybackStateChanged(Player.STATE_READY);
    assertEquals(View.GONE, overlay.getVisibility());
    l.onPlaybackStateChanged(Player.STATE_BUFFERING);
    l.onPlaybackStateChanged(Player.STATE_READY);
    shadowOf(exo().getPlaybackLooper()).unPause();
    l.onPlaybackStateChanged(Player.STATE_ENDED);
    assertFalse(player.isOpen());
    List<String> events = events();
    assertTrue(RecordingWebView.scripts.stream().allMatch(s -> s.contains("\"sessionId\":\"s1\"")));
    assertEquals(2, events.stream().filter("position"::equals).count());
    events.removeIf("position"::equals);
    assertEquals(List.of("buffering", "playing", "playing", "buffering", "stall", "playing", "buffering", "playing", "ended"), events);
  }

  /**
   * A stop with no open session, or for a different session, is ignored. The matching stop closes
   * the player without sending any event, so only the initial buffering is recorded.
   */
  @Test public void stopClosesOnlyTheOpenSessionWithoutABackEvent() throws Exception {
    JSONObject stop = new JSONObject().put("action", "stop").put("sessionId", "s1");
    player.handle(stop);
    player.handle(play("s1", STREAM, "hls"));
    player.handle(new JSONObject().put("action", "stop").put("sessionId", "s2"));
    assertTrue(player.isOpen());
    player.handle(stop);
    assertFalse(player.isOpen());
    assertEquals(1, root.getChildCount());
    assertEquals(List.of("buffering"), events());
  }

  /**
   * Tearing down the activity closes the open player, empties the root and destroys the WebView.
   */
  @Test public void leavingClosesThePlayerAndDestroysTheWebView() throws Exception {
    player.handle(play("s1", STREAM, "hls"));
    controller.pause().stop().destroy();
    assertFalse(player.isOpen());
    assertEquals(0, root.getChildCount());
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
