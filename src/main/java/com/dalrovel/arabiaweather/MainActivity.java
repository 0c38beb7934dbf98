/*
 * Lets the user pick a city once and then always opens the weather screen. onCreate reads the
 * "city_id" preference and, if one is stored, hands straight off to WeatherActivity without
 * building any layout. Otherwise it lists the city names from resources, and a tap stores that
 * row's id, city name and country name, each in its own preferences file named after its key,
 * before handing off. openWeather finishes this activity, so it leaves the back stack.
 */
package com.dalrovel.arabiaweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends ActionBarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    SharedPreferences settings = getSharedPreferences("city_id",Context.MODE_PRIVATE);
    // The empty default makes a missing key count the same as no city chosen.
    if (!settings.getString("city_id", "").isEmpty()){
      openWeather();
      // Returning here skips setContentView, so the list and its listener are never built.
      return;
    }
    setContentView(R.layout.activity_main);

    final String[] cityNames = getResources().getStringArray(R.array.city_names);
    final String[] countryNames = getResources().getStringArray(R.array.country_names);
    // The three arrays are read in parallel by list position, so cityIds and countryNames must be
    // at least as long as cityNames and in the same order.
    final String[] cityIds = getResources().getStringArray(R.array.city_ids);

    ListView citiesListView = (ListView) findViewById(R.id.citiesListView);
    citiesListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cityNames));
    citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences.Editor editor = getSharedPreferences("city_id",Context.MODE_PRIVATE).edit();
        editor.putString("city_id", cityIds[position]);
        // commit writes synchronously, so each value is stored before openWeather starts the next
        // screen.
        editor.commit();

        editor = getSharedPreferences("cityName",Context.MODE_PRIVATE).edit();
        editor.putString("cityName", cityNames[position]);
        editor.commit();

        editor = getSharedPreferences("countryName",Context.MODE_PRIVATE).edit();
        editor.putString("countryName", countryNames[position]);
        editor.commit();

        openWeather();
      }

    });
  }

  private void openWeather()
  {
    startActivity(new Intent(this, WeatherActivity.class));
    // Finishing means Back from the weather screen does not return to the list.
    finish();
  }

}
