/*
 * Tests WeatherActivity against a local feed server that is started before each test and stopped
 * after it. Each test seeds the preferences with save and then builds the activity with start.
 * awaitDownload pumps the main looper until the loading dialog closes. atHour moves the JVM's
 * default time zone to choose day or night, and stopFeed puts the zone back.
 */
package com.dalrovel.arabiaweather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weathercase.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

  /**
   * One forecast day, whose low and high appear as "3° - 12°", low first.
   */
  static final String CACHED = "<forecast><simpleforecast><forecastdays><forecastday>"
      + "<high><celsius>12</celsius></high><low><celsius>3</celsius></low><conditions>غائم</conditions>"
      + "<icon_url>http://www.weathercase.net/icons/nt_partlycloudy.gif</icon_url>"
      + "</forecastday></forecastdays></simpleforecast></forecast>";

  /**
   * Captured before any test moves the zone, so stopFeed can restore it.
   */
  final TimeZone zone = TimeZone.getDefault();
  HttpServer feed;

  @Before
  public void startFeed() throws Exception {
    feed = FeedServer.start();
  }

  @After
  public void stopFeed() {
    feed.stop(0);
    TimeZone.setDefault(zone);
  }

  /**
   * Each value goes in a preferences file named after its own key, the same layout MainActivity
   * writes.
   */
  static void save(String name, String value) {
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(name, value).commit();
  }

  static String saved(String name) {
    // Returns "" when the key was never saved or has been cleared.
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
  }

  static long minutesAgo(int minutes) {
    // Saved update times count whole minutes since the epoch, so minutesAgo(29) is the current
    // minute minus 29.
    return System.currentTimeMillis() / 60000 - minutes;
  }

  static WeatherActivity start(String cityId, String wData, long updateDate) {
    save("city_id", cityId);
    save("cityName", "الرياض");
    save("countryName", "السعودية");
    save("wData", wData);
    save("updateDate", String.valueOf(updateDate));
    // setup() takes the activity through create, start and resume, so any download has begun by
    // the time it returns.
    return Robolectric.buildActivity(WeatherActivity.class).setup().get();
  }

  /* Lets the download's reply reach processResult on the main looper. */
  static WeatherActivity awaitDownload(WeatherActivity activity) throws InterruptedException {
    // At most 400 rounds of 25 ms, about ten seconds. Each round runs the tasks posted to the main
    // looper, where the reply is handled.
    for (int i = 0; i < 400 && activity.dialog.isShowing(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A download still running after the wait fails the test here.
    assertFalse(activity.dialog.isShowing());
    return activity;
  }

  static String text(WeatherActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static int icon(WeatherActivity activity) {
    // Gives the drawable resource id the icon was created from.
    return shadowOf(((ImageView) activity.findViewById(R.id.todayImageView)).getDrawable()).getCreatedFromResId();
  }

  /* Makes the local hour h by moving the default time zone. */
  static void atHour(int h) {
    // Finds the zone offset that makes the local hour h. With h 20 at 15 UTC, floorMod(5, 24)
    // gives 5.
    int offset = Math.floorMod(h - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
    // Offsets over 12 become negative: h 20 at 2 UTC gives 18, which becomes GMT-6.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
  }

  @Test
  public void freshSavedDataIsShownWithoutDownloadByDayAndNight() {
    atHour(10);
    // Data 29 minutes old counts as fresh, so no loading dialog is ever created.
    WeatherActivity day = start("1", CACHED, minutesAgo(29));
    assertNull(day.dialog);
    assertEquals("الرياض السعودية", text(day, R.id.placeTextView));
    assertEquals("اليوم", text(day, R.id.titleTextView));
    assertEquals("3° - 12°", text(day, R.id.tempTextView));
    assertEquals("غائم", text(day, R.id.condTextView));
    assertEquals(R.drawable.partlycloudy, icon(day));

    // At hour 20 the same cached icon URL maps to the night drawable, and the title changes.
    atHour(20);
    WeatherActivity night = start("1", CACHED, minutesAgo(0));
    assertEquals("الليلة", text(night, R.id.titleTextView));
    assertEquals(R.drawable.cloudynight, icon(night));
  }

  @Test
  public void todaysWeatherIsDownloadedAndSaved() throws Exception {
    // Empty data with update time 0 forces a download.
    WeatherActivity activity = awaitDownload(start("1", "", 0));
    assertEquals(activity.getString(R.string.loading), shadowOf(activity.dialog).getMessage());
    assertEquals("26° - 38°", text(activity, R.id.tempTextView));
    assertEquals("مشمس", text(activity, R.id.condTextView));
    assertTrue(saved("wData").contains("<celsius>38</celsius>"));
    // One minute of tolerance covers a minute boundary passing during the test.
    assertEquals(minutesAgo(0), Long.parseLong(saved("updateDate")), 1);
  }

  @Test
  public void dataOlderThanHalfAnHourIsDownloadedAgain() throws Exception {
    // Exactly 30 minutes is stale, unlike the 29 minutes in the first test.
    WeatherActivity activity = awaitDownload(start("2", CACHED, minutesAgo(30)));
    assertEquals("21° - 30°", text(activity, R.id.tempTextView));
    assertEquals(activity.wData, saved("wData"));
  }

  @Test
  public void noNetworkShowsNoInternetToast() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the activity report no connection.
    shadowOf(cm).setActiveNetworkInfo(null);
    WeatherActivity activity = awaitDownload(start("1", "", 0));
    assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void failedRepliesEndInToastsAndBadDataInTheOkAlert() throws Exception {
    // The feed has no file for id 99, so it sends its error text.
    WeatherActivity activity = awaitDownload(start("99", "", 0));
    assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());

    // Calls processResult directly to check how it handles this reply text.
    activity.processResult("slowinternet");
    assertEquals(activity.getString(R.string.slow_internet), ShadowToast.getTextOfLatestToast());

    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    activity.processResult("<forecast><simpleforecast><forecastdays><forecastday>");
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // A different dialog proves the truncated XML opened a new alert.
    assertNotSame(before, alert);
    assertTrue(alert.isShowing());
    assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

    // With the feed down the download fails, and nothing is saved as wData.
    feed.stop(0);
    awaitDownload(start("1", "", 0));
    assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    assertEquals("", saved("wData"));
  }

  @Test
  public void changePlaceClearsTheCityAndReturnsToTheList() {
    WeatherActivity activity = start("1", CACHED, minutesAgo(0));
    shadowOf(activity).clickMenuItem(R.id.placeImageView);
    // All four values must be cleared to empty.
    assertEquals("", saved("city_id") + saved("cityName") + saved("wData") + saved("updateDate"));
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void weatherCaseButtonOpensTheStorePage() {
    WeatherActivity activity = start("1", CACHED, minutesAgo(0));
    activity.findViewById(R.id.weatherCaseButton).performClick();
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, next.getAction());
    assertEquals("market://details?id=net.weathercase.weathercase", next.getDataString());
  }
}
