/*
 * Plays streams in a native ExoPlayer stacked over the WebView, driven by JSON commands and
 * reporting back through window events. handle checks a play command and tears down any current
 * session. It then adds a PlayerView and a branded loading overlay to the shared root and starts
 * playback. Player callbacks and a one-second clock call event, which dispatches a custom event
 * carrying the session id. close releases the player and views and clears the id, after which
 * event sends nothing. isOpen reports whether a player exists. All work is posted to or called on
 * the main looper.
 */
package show.madar.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlayerController {
  /**
   * Delay before the overlay reappears when playback rebuffers after its first frame.
   */
  private static final long STALL_DELAY_MS=900;
  private final Activity activity; private final FrameLayout root; private final WebView web; private final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Per-session state. firstFrame stays false until a frame renders; buffering and bufferStarted
   * track the current buffering spell; live turns off the resume seek.
   */
  private ExoPlayer player; private PlayerView view; private FrameLayout loadingOverlay; private String sessionId; private boolean firstFrame; private boolean buffering; private long bufferStarted; private boolean live;
  /**
   * Checks buffering again so the overlay appears only if the spell is still going when the delay
   * ends.
   */
  private final Runnable delayedLoading=()->{if(loadingOverlay!=null&&buffering)loadingOverlay.setVisibility(View.VISIBLE);};
  NativePlayerController(Activity activity,FrameLayout root,WebView web){this.activity=activity;this.root=root;this.web=web;}
  boolean isOpen(){return player!=null;}
  /**
   * Converts dp to pixels and rounds; at density 2.0, dp(24) gives 48.
   */
  private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
  private FrameLayout createLoadingOverlay(String title,String message){
    FrameLayout overlay=new FrameLayout(activity);
    GradientDrawable background=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(7,11,27),Color.rgb(16,16,43),Color.rgb(8,39,57)});
    overlay.setBackground(background);
    // Neither clickable nor focusable, so it does not take focus from the player's controls
    // underneath.
    overlay.setClickable(false); overlay.setFocusable(false);
    LinearLayout content=new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER); content.setPadding(dp(24),dp(24),dp(24),dp(24));
    overlay.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER));
    ImageView logo=new ImageView(activity); logo.setImageResource(R.drawable.icon); LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(dp(82),dp(82)); logoParams.bottomMargin=dp(16); content.addView(logo,logoParams);
    TextView brand=new TextView(activity); brand.setText("MADAR  •  مدار"); brand.setTextColor(Color.rgb(103,232,249)); brand.setTextSize(16); brand.setLetterSpacing(.16f); brand.setGravity(Gravity.CENTER); content.addView(brand);
    // A blank title leaves out the title line; a 100-character title is cut to its first 90
    // characters.
    if(!title.isBlank()){
      TextView movie=new TextView(activity); movie.setText(title.length()>90?title.substring(0,90):title); movie.setTextColor(Color.WHITE); movie.setTextSize(24); movie.setMaxLines(2); movie.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); params.topMargin=dp(18); content.addView(movie,params);
    }
    ProgressBar progress=new ProgressBar(activity); progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(34,211,238)));
    LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(dp(32),dp(32)); progressParams.topMargin=dp(24); content.addView(progress,progressParams);
    TextView state=new TextView(activity); state.setText(message); state.setTextColor(Color.rgb(190,203,220)); state.setTextSize(16); state.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams stateParams=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); stateParams.topMargin=dp(10); content.addView(state,stateParams);
    return overlay;
  }
  void handle(JSONObject command){
    String action=command.optString("action");
    // Stop closes only the matching session, so a stale stop from an earlier session is ignored.
    if("stop".equals(action)){if(command.optString("sessionId").equals(sessionId))close(false);return;}
    if(!"play".equals(action))return;
    String id=command.optString("sessionId"); String rawUrl=command.optString("url"); String type=command.optString("type");
    Uri url=Uri.parse(rawUrl);
    // Only accept streams from the app's own playback API.
    if(id.length()>80||id.isEmpty()||!"https".equals(url.getScheme())||!"media.example".equals(url.getHost())||url.getPort()!=-1||!url.getPath().startsWith("/api/v1/playback/stream/")||!("hls".equals(type)||"mpegts".equals(type)||"progressive".equals(type)||"matroska".equals(type)))return;
    // Closing first releases the old player and views and clears the old id, so the old session
    // sends no more events; no back event is sent.
    close(false); sessionId=id; live=command.optBoolean("live"); firstFrame=false; buffering=false;
    view=new PlayerView(activity); view.setBackgroundColor(Color.BLACK); view.setUseController(true); view.setControllerAutoShow(true); view.setControllerShowTimeoutMs(4000); view.setControllerHideOnTouch(true);
    // The overlay is added after the view so it covers the player until the first frame; the
    // loading text falls back to a default.
    root.addView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); loadingOverlay=createLoadingOverlay(command.optString("title"),command.optString("loadingText","Preparing your stream")); root.addView(loadingOverlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    player=new ExoPlayer.Builder(activity).build(); view.setPlayer(player);
    player.addListener(new Player.Listener(){
      @Override public void onPlaybackStateChanged(int state){
        // Only the first move into buffering starts a spell. Before the first frame the overlay is
        // already visible, so the delayed show is scheduled only after it.
        if(state==Player.STATE_BUFFERING&&!buffering){buffering=true;bufferStarted=System.currentTimeMillis();event("buffering",0,0,null);if(firstFrame)handler.postDelayed(delayedLoading,STALL_DELAY_MS);}
        // Example: a rebuffer lasting 1200 ms shows the overlay at 900 ms, hides it at ready and
        // sends stall with 1200, then playing. One lasting 500 ms cancels the show and sends only
        // playing.
        if(state==Player.STATE_READY&&buffering){long duration=System.currentTimeMillis()-bufferStarted;buffering=false;handler.removeCallbacks(delayedLoading);if(firstFrame&&loadingOverlay!=null)loadingOverlay.setVisibility(View.GONE);if(firstFrame&&duration>=750)event("stall",duration,0,null);if(firstFrame)event("playing",0,0,null);}
        // Sends the final position and duration before close clears the session id.
        if(state==Player.STATE_ENDED){event("ended",Math.max(0,player.getCurrentPosition()),Math.max(0,player.getDuration()),null);close(false);} }
      // Runs once per session: it hides the overlay and sends the first playing event.
      @Override public void onRenderedFirstFrame(){if(!firstFrame){firstFrame=true;if(loadingOverlay!=null)loadingOverlay.setVisibility(View.GONE);event("playing",0,0,null);}}
      // The error code name is sent before close, because event needs the session id.
      @Override public void onPlayerError(PlaybackException e){event("error",0,0,e.getErrorCodeName());close(false);} });
    MediaItem.Builder media=new MediaItem.Builder().setUri(url);
    // Progressive streams get no MIME type, so the player infers the format from the URI.
    if("hls".equals(type))media.setMimeType(MimeTypes.APPLICATION_M3U8);
    if("mpegts".equals(type))media.setMimeType(MimeTypes.VIDEO_MP2T);
    if("matroska".equals(type))media.setMimeType(MimeTypes.VIDEO_MATROSKA);
    // Keeps only entries that are objects and point to the subtitles path on the app's https host,
    // as VTT. If an array is present but no entry passes, an empty list is set.
    JSONArray subtitles=command.optJSONArray("subtitles"); if(subtitles!=null){List<MediaItem.SubtitleConfiguration> tracks=new ArrayList<>(); for(int i=0;i<subtitles.length();i++){JSONObject item=subtitles.optJSONObject(i); if(item==null)continue; Uri su=Uri.parse(item.optString("url")); if("https".equals(su.getScheme())&&"media.example".equals(su.getHost())&&su.getPath().startsWith("/api/v1/playback/subtitles/"))tracks.add(new MediaItem.SubtitleConfiguration.Builder(su).setMimeType(MimeTypes.TEXT_VTT).setLanguage(item.optString("lang")).build());} media.setSubtitleConfigurations(tracks);}
    // Seeks only for non-live items with a positive resumeMs; the position clock starts with
    // playback.
    player.setMediaItem(media.build()); long resume=command.optLong("resumeMs",0); if(!live&&resume>0)player.seekTo(resume); player.prepare(); player.play(); handler.post(clock);
  }
  /**
   * Reschedules itself every second until the player is gone. An unknown duration is sent as 0 and
   * negative values are clamped to 0.
   */
  private final Runnable clock=new Runnable(){@Override public void run(){if(player==null)return; long p=Math.max(0,player.getCurrentPosition()); long d=player.getDuration(); event("position",p,d!=C.TIME_UNSET?Math.max(0,d):0,null); handler.postDelayed(this,1000);}};
  /**
   * Each step checks for null, so calling this with nothing open only clears the id. The back
   * event is sent before the id is cleared, because event needs it.
   */
  void close(boolean nativeBack){handler.removeCallbacks(clock);handler.removeCallbacks(delayedLoading);if(player!=null){player.release();player=null;}if(loadingOverlay!=null){root.removeView(loadingOverlay);loadingOverlay=null;}if(view!=null){view.setPlayer(null);root.removeView(view);view=null;}if(nativeBack)event("back",0,0,null);sessionId=null;}
  /**
   * The JSON text is placed in the script as an object literal. Nothing is sent without a session,
   * and a failed put drops the event.
   */
  private void event(String type,long value,long duration,String code){if(sessionId==null)return;JSONObject detail=new JSONObject();try{detail.put("type",type);detail.put("sessionId",sessionId);detail.put("value",value);detail.put("duration",duration);if(code!=null)detail.put("code",code);}catch(Exception ignored){return;}web.evaluateJavascript("window.dispatchEvent(new CustomEvent('madar-native-player',{detail:"+detail.toString()+"}))",null);}
}
