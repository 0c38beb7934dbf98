/*
 * Robolectric tests for MainActivity's two paths: tapping a city, and starting with a city already
 * saved. Both check that WeatherActivity is the next activity started and that MainActivity is
 * finishing. They read and write preferences through WeatherActivityTest's save and saved helpers.
 */
package com.dalrovel.arabiaweather;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dalrovel.arabiaweather.WeatherActivityTest.save;
import static com.dalrovel.arabiaweather.WeatherActivityTest.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void pickedCityIsSavedForWeatherActivityWhichItOpens() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView cities = (ListView) activity.findViewById(R.id.citiesListView);
    assertEquals("القاهرة", cities.getItemAtPosition(1));
    // The view argument is null because the click listener never uses it.
    cities.performItemClick(null, 1, 1);
    // The second row must store id "2" together with its city and country names, read from three
    // separate preference files.
    assertEquals("2 القاهرة مصر", saved("city_id") + " " + saved("cityName") + " " + saved("countryName"));
    assertEquals(WeatherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void savedCityGoesStraightOnToWeatherActivity() {
    // Saved before the activity is built, so onCreate finds it.
    save("city_id", "3");
    // Only create() runs, because onCreate hands off before any layout exists.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
    assertEquals(WeatherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }
}
