/*
 * Shows today's weather for a saved city, using forecast XML that is either reused from
 * SharedPreferences or downloaded again. onCreate chooses between the cache and a DownloadWebPage
 * request. The download's result comes back through processResult, which stores good XML with a
 * minute timestamp and then calls fillWeather. fillWeather parses the XML held in wData and fills
 * the today views with conditions, temperature range and an icon chosen by get_wIcon. The menu
 * action wipes the saved city and cache and returns to MainActivity.
 */
package com.dalrovel.arabiaweather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeatherActivity extends ActionBarActivity implements AsyncResponse {

  /**
   * Progress dialog created by showLoading and dismissed by endLoading; onCreate creates it before
   * each download, so it exists by the time processResult runs.
   */
  ProgressDialog dialog;
  /**
   * Raw forecast XML currently in use; it mirrors the "wData" preference and is replaced only by a
   * download that passes the checks in processResult.
   */
  String wData = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_weather);

    // Each value lives in its own preference file named after its key, and each defaults to an
    // empty string when never saved.
    SharedPreferences settings = getSharedPreferences("wData",Context.MODE_PRIVATE);
    wData = settings.getString("wData", "");
    
    settings = getSharedPreferences("city_id",Context.MODE_PRIVATE);
    String cityId = settings.getString("city_id", "");   
    
    settings = getSharedPreferences("updateDate",Context.MODE_PRIVATE);
    String updateDate = settings.getString("updateDate", "");
    
   
    settings = getSharedPreferences("cityName",Context.MODE_PRIVATE);
    String cityName = settings.getString("cityName", "");
    settings = getSharedPreferences("countryName",Context.MODE_PRIVATE);
    String countryName = settings.getString("countryName", "");    
    
    TextView placeTextView = (TextView) findViewById(R.id.placeTextView);
    placeTextView.setText(cityName+" "+countryName);
    
    // No cached XML, as on first run or after the menu cleared it, so the forecast is fetched at
    // once.
    if (wData.isEmpty()){
      showLoading();
      DownloadWebPage asyncTask = (DownloadWebPage) new DownloadWebPage(this).execute("http://www.weathercase.net/includes/cityxml.php?cityid="+cityId);
      // Assigned after execute(), which is still in time because onPostExecute runs on this same
      // main thread only after onCreate returns.
      asyncTask.delegate = this;  
    }else{
      Date dt = new Date();
      // Both values are minutes since the epoch, matching what processResult stores in updateDate.
      Long currentMinutes = dt.getTime()/(60*1000);
      Long updateDateLong = Long.parseLong(updateDate);
      
      // cached data is reused for 30 minutes
      if (currentMinutes-updateDateLong<30){
        // Example: a save at minute 1000 and a current minute of 1029 give 29, so the cache is
        // shown; at minute 1030 the difference is 30 and the else branch downloads again.
        fillWeather();
      }else{
        showLoading();
        DownloadWebPage asyncTask = (DownloadWebPage) new DownloadWebPage(this).execute("http://www.weathercase.net/includes/cityxml.php?cityid="+cityId);
        asyncTask.delegate = this;  
      }
    }
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.weather, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Clears the saved city id, city name, cached XML and timestamp so that a later start of this
    // activity finds no cache, then opens MainActivity and finishes this one.
    if (item.getItemId() == R.id.placeImageView)
    {
      SharedPreferences settings = getSharedPreferences("city_id",Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.clear();
      editor.commit();
      
      editor = getSharedPreferences("cityName",Context.MODE_PRIVATE).edit();
      editor.clear();
      editor.commit();    
      
      editor = getSharedPreferences("wData",Context.MODE_PRIVATE).edit();
      editor.clear();
      editor.commit();
      
      editor = getSharedPreferences("updateDate",Context.MODE_PRIVATE).edit();
      editor.clear();
      editor.commit();
      
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
      finish();

    }
    return super.onOptionsItemSelected(item);
  }

  public void fillWeather()
 {
   // Reloads from preferences when the field is empty; if the preference is empty too, parsing the
   // empty text throws and the catch below shows the error.
   if(wData.isEmpty()){
     SharedPreferences settings = getSharedPreferences("wData",Context.MODE_PRIVATE);
     wData = settings.getString("wData", "");     
   }
   
   try
   {
   
     InputStream stream = new ByteArrayInputStream(wData.getBytes("UTF-8"));
       
     DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
     DocumentBuilder dBuilder;

     dBuilder = dbFactory.newDocumentBuilder();
     Document doc = dBuilder.parse(stream);
     // normalize() merges adjacent text nodes so that getTextContent below reads whole values.
     doc.getDocumentElement().normalize();
     
     NodeList nList = doc.getElementsByTagName("forecastday");
     // These defaults remain if the first day has no conditions element; high and low stay empty
     // when their celsius child is missing.
     String cond = "غير متوفر" ;
     String high = "";
     String low = "";
     String icon = "";
     Boolean isNight = false ;
     
     Calendar c = Calendar.getInstance();
     
     LinearLayout wLLForecast = (LinearLayout) findViewById(R.id.weatherLinearLayoutListView);
     int counter = 0 ;
     
     for (int x=0;x<nList.getLength(); x++ )
     {
       // Only forecastday elements whose grandparent is simpleforecast count, which skips
       // same-named elements placed elsewhere in the document.
       if (nList.item(x).getParentNode().getParentNode().getNodeName().equals("simpleforecast"))
       {
         isNight = false;
         
         // the first forecast day is shown as today
         if (counter == 0){
           ImageView todayImageView = (ImageView) findViewById(R.id.todayImageView);
           TextView todayTextView = (TextView) findViewById(R.id.titleTextView);           
           
           TextView tempTextView = (TextView) findViewById(R.id.tempTextView);   
           TextView condTextView = (TextView) findViewById(R.id.condTextView);
           
           SimpleDateFormat dtFrmt = new SimpleDateFormat("H");   
           // The H pattern gives the hour from 0 to 23, so from 16:00 on the title switches to the
           // night label and night icons are used; for example, 15:59 gives 15 and keeps the day
           // look.
           if (Integer.parseInt(dtFrmt.format(c.getTime()))>15) {
             todayTextView.setText("الليلة");              
             isNight = true;
           }
           
           NodeList nList2 = nList.item(x).getChildNodes();
           NodeList tempList = null;
           // Scans the day's direct children: high and low take the text of their celsius child,
           // while conditions and icon_url take their own text, and a later duplicate overwrites
           // an earlier one.
           for (int y=0; y<nList2.getLength();y++) 
           {
             Node targetNode = nList2.item(y);
             String nName = targetNode.getNodeName();           
             
             if (nName.equals("high"))             
             {
               tempList = targetNode.getChildNodes();
               for (int z=0; z<tempList.getLength();z++) 
               {
                 if (tempList.item(z).getNodeName().equals("celsius"))              
                 {
                   high = tempList.item(z).getTextContent();
                 }
               }   
             }
             
             if (nName.equals("low"))                
             {
               tempList = targetNode.getChildNodes();
               for (int z=0; z<tempList.getLength();z++) 
               {
                 if (tempList.item(z).getNodeName().equals("celsius"))              
                 {
                   low = tempList.item(z).getTextContent();
                 }
               }   
             }               
             if (nName.equals("conditions"))
             {
               cond = targetNode.getTextContent();
             }
             
             if (nName.equals("icon_url"))
             {
               icon = targetNode.getTextContent();
             }                 
           }          
           // get_wIcon expects the night flag as the string yes or no.
           String isNightString = "yes";
           if (!isNight) isNightString = "no";

           todayImageView.setImageResource(get_wIcon(icon,isNightString));
           // The range is shown low first; for example, low 18 and high 27 give "18° - 27°".
           tempTextView.setText(low+"° - "+high+"°");               
           condTextView.setText(cond);              
         }
         // Counts matching days so that only the first one reaches the block above.
         counter++;
         
       }
         
       
     }   
               
   
   }catch(Exception e)
   {
     // Any parse or lookup failure, including an icon URL that cannot be cut down to a name, is
     // shown to the user as the exception text in an alert.
     WeatherActivity.this.showOk(e.toString());
   }
   
 }

  @Override
  public void processResult(String output)
  {

    // Dismisses the progress dialog started before the download, whatever the outcome.
    endLoading();
    // These markers come from DownloadWebPage.doInBackground, and each one gets its own toast.
    if (output.equals("nointernet"))
    {
      Toast.makeText(WeatherActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();    
    }else if(output.equals("slowinternet")){
      Toast.makeText(WeatherActivity.this, getResources().getString(R.string.slow_internet), Toast.LENGTH_LONG).show();              
    }else
      if (output.length()<50 || output.startsWith("Error: ")){
        Toast.makeText(WeatherActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();              
      }else {
          
          SharedPreferences settings = getSharedPreferences("wData",Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putString("wData", output);
          editor.commit();
          
          wData = output;
          
          editor = getSharedPreferences("updateDate",Context.MODE_PRIVATE).edit();
          Date dt = new Date();
          // Stored as whole minutes since the epoch in string form, the same unit onCreate uses
          // for its 30-minute check.
          editor.putString("updateDate",Long.valueOf(dt.getTime()/(60*1000)).toString());
          editor.commit();          

        }
          
     // Runs after failures too: if onCreate loaded an older cache, wData still holds it and that
     // older forecast is displayed.
     if (!wData.isEmpty()) fillWeather();
    
  }  
  
  public void showOk(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Modal alert that cannot be dismissed with back; the OK listener adds nothing beyond the
    // button's default dismissal.
    builder.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
          }

        });
    AlertDialog alert = builder.create();
    alert.show();
  }  
  
  public void showLoading()
  {
    // Indeterminate and shown with no title; the reference is kept for endLoading.
    dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);

  }

  public void endLoading()
  {
    if (dialog.isShowing())
    {
      dialog.dismiss();
    }

  }  
  
  private int get_wIcon(String wIcon)
  {
    int drawable_id = R.drawable.blank;    
    String wIconName = wIcon.substring((wIcon.lastIndexOf("/")+1),wIcon.lastIndexOf(".")).replace("nt_","");
      if (wIconName.equals("snow")||wIconName.equals("chanceflurries")||wIconName.equals("chancesnow")||wIconName.equals("flurries"))
      {
        drawable_id = R.drawable.snow;
      }else
        
      if (wIconName.equals("sleet")||wIconName.equals("chancesleet"))
      {
        drawable_id = R.drawable.sleet;
      }else
        
        if (wIconName.equals("chancerain")||wIconName.equals("rain"))
        {
          drawable_id = R.drawable.chancerain;
        }else
          
          if (wIconName.equals("chancetstorms")||wIconName.equals("tstorms"))
          {
            drawable_id = R.drawable.chancetstorms;
          }else
            
            if (wIconName.equals("cloudy")||wIconName.equals("fog"))
            {
              drawable_id = R.drawable.cloudy;
            }else
              
              if (wIconName.equals("partlycloudy")||wIconName.equals("hazy")||wIconName.equals("mostlycloudy")||wIconName.equals("mostlysunny")||wIconName.equals("partlysunny"))
              {
                drawable_id = R.drawable.partlycloudy;
              }else
                
                if (wIconName.equals("sunny")||wIconName.equals("clear"))
                {
                  drawable_id = R.drawable.sunny;
                }else
                  
                  if (wIconName.equals("partlyrainy"))
                  {
                    drawable_id = R.drawable.partlyrainy;
                  }    
      
      return drawable_id;    
    
  }
  
  private int get_wIcon(String wIcon,String isNight)
  {
    // Names that match no case keep the blank drawable.
    int drawable_id = R.drawable.blank;    
    // Reduces the icon URL to its bare name, the text between the last slash and the last dot with
    // nt_ removed, so ".../nt_chancerain.gif" becomes chancerain; a URL without a dot after the
    // last slash makes substring throw, which fillWeather's catch reports.
    String wIconName = wIcon.substring((wIcon.lastIndexOf("/")+1),wIcon.lastIndexOf(".")).replace("nt_","");
    // At night, rain, the partly cloudy group and clear get night drawables; every other name
    // falls through to the same drawables as by day.
    if (isNight.equals("yes")) {
      if (wIconName.equals("chancerain")||wIconName.equals("rain"))
      {
        drawable_id = R.drawable.chancerainnight;
      }else if (wIconName.equals("partlycloudy")||wIconName.equals("hazy")||wIconName.equals("mostlycloudy")||wIconName.equals("mostlysunny")||wIconName.equals("partlysunny"))
     {
       drawable_id = R.drawable.cloudynight;
     }else if (wIconName.equals("sunny")||wIconName.equals("clear"))
     {
       drawable_id = R.drawable.clearnight;
     }else if (wIconName.equals("snow")||wIconName.equals("chanceflurries")||wIconName.equals("chancesnow")||wIconName.equals("flurries"))
      {
        drawable_id = R.drawable.snow;
      }else if (wIconName.equals("sleet")||wIconName.equals("chancesleet"))
      {
        drawable_id = R.drawable.sleet;
      }else if (wIconName.equals("chancerain")||wIconName.equals("rain"))
        {
          drawable_id = R.drawable.chancerain;
        }else if (wIconName.equals("chancetstorms")||wIconName.equals("tstorms"))
          {
            drawable_id = R.drawable.chancetstorms;
          }else if (wIconName.equals("cloudy")||wIconName.equals("fog"))
            {
              drawable_id = R.drawable.cloudy;
            }else if (wIconName.equals("partlycloudy")||wIconName.equals("hazy")||wIconName.equals("mostlycloudy")||wIconName.equals("mostlysunny")||wIconName.equals("partlysunny"))
              {
                drawable_id = R.drawable.partlycloudy;
              }else if (wIconName.equals("sunny")||wIconName.equals("clear"))
                {
                  drawable_id = R.drawable.sunny;
                }else if (wIconName.equals("partlyrainy"))
                  {
                    drawable_id = R.drawable.partlyrainy;
                  }    
  } else {
      if (wIconName.equals("snow")||wIconName.equals("chanceflurries")||wIconName.equals("chancesnow")||wIconName.equals("flurries"))
      {
        drawable_id = R.drawable.snow;
      }else
        
      if (wIconName.equals("sleet")||wIconName.equals("chancesleet"))
      {
        drawable_id = R.drawable.sleet;
      }else
        
        if (wIconName.equals("chancerain")||wIconName.equals("rain"))
        {
          drawable_id = R.drawable.chancerain;
        }else
          
          if (wIconName.equals("chancetstorms")||wIconName.equals("tstorms"))
          {
            drawable_id = R.drawable.chancetstorms;
          }else
            
            if (wIconName.equals("cloudy")||wIconName.equals("fog"))
            {
              drawable_id = R.drawable.cloudy;
            }else
              
              if (wIconName.equals("partlycloudy")||wIconName.equals("hazy")||wIconName.equals("mostlycloudy")||wIconName.equals("mostlysunny")||wIconName.equals("partlysunny"))
              {
                drawable_id = R.drawable.partlycloudy;
              }else
                
                if (wIconName.equals("sunny")||wIconName.equals("clear"))
                {
                  drawable_id = R.drawable.sunny;
                }else
                  
                  if (wIconName.equals("partlyrainy"))
                  {
                    drawable_id = R.drawable.partlyrainy;
                  }    
      
    }
      return drawable_id;    
    
  }
  
  public void weatherCase(View v)
  {
    // Opens the store listing through a market: URI with ACTION_VIEW; the View parameter lets the
    // method serve as a layout click handler.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=net.weathercase.weathercase"));
    startActivity(intent);    

  }
  
}
