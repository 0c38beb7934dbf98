/*
 * Stand-in for the phone that hosts the app: the README's start command runs it in Robolectric.
 * It starts the forecast feed's stand-in, launches MainActivity as the launcher does and prints the
 * city list. Given -Dcity=<a listed name>, it taps that city, starts the activity the tap asks for,
 * waits for the download and prints the weather screen. Not a test: `mvn test` does not run it.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovel.arabiaweather.MainActivity;
import com.dalrovel.arabiaweather.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weathercase.FeedServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {

  @Test
  public void run() throws Exception {
    HttpServer feed = FeedServer.start();
    try {
      Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      ListView cities = (ListView) main.findViewById(R.id.citiesListView);
      System.out.println("== MainActivity: cities");
      int tapped = -1;
      for (int i = 0; i < cities.getCount(); i++) {
        System.out.println("  " + cities.getItemAtPosition(i));
        if (cities.getItemAtPosition(i).equals(System.getProperty("city"))) tapped = i;
      }
      if (tapped < 0) {
        System.out.println("(give -Dcity=<one of these> to tap it)");
        return;
      }
      cities.performItemClick(cities.getAdapter().getView(tapped, null, cities), tapped, tapped);
      Intent next = shadowOf(main).getNextStartedActivity();
      Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      Activity weather = Robolectric.buildActivity(started, next).setup().get();
      Dialog loading = ShadowDialog.getLatestDialog();
      for (long end = System.currentTimeMillis() + 50000; loading != null && loading.isShowing() && System.currentTimeMillis() < end; ) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
      ImageView icon = (ImageView) weather.findViewById(R.id.todayImageView);
      System.out.println("== " + weather.getClass().getSimpleName());
      System.out.println("  place: " + ((TextView) weather.findViewById(R.id.placeTextView)).getText());
      System.out.println("  title: " + ((TextView) weather.findViewById(R.id.titleTextView)).getText());
      System.out.println("  temperatures: " + ((TextView) weather.findViewById(R.id.tempTextView)).getText());
      System.out.println("  conditions: " + ((TextView) weather.findViewById(R.id.condTextView)).getText());
      System.out.println("  icon: " + weather.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
      if (ShadowToast.getTextOfLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    } finally {
      feed.stop(0);
    }
  }
}
