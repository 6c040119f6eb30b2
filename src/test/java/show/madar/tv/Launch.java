package show.madar.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what the screen holds. Not a test: run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup root = activity.findViewById(android.R.id.content);
    root = (ViewGroup) root.getChildAt(0);
    for (int i = 0; i < root.getChildCount(); i++) {
      Object child = root.getChildAt(i);
      System.out.println("view on the root: " + child.getClass().getName()
          + (child instanceof android.webkit.WebView ? ", loaded " + ((android.webkit.WebView) child).getUrl() : ""));
    }
  }
}
