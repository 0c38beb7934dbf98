/*
 * Fetches the text of a URL on a background thread and hands it to a delegate. doInBackground
 * first checks for an active network, then performs a GET and joins the response lines. Failures
 * come back as marker strings ("nointernet", "slowinternet", or text starting "Error: ") rather
 * than exceptions. onPostExecute passes the string to delegate.processResult, so delegate must be
 * set before execute.
 */
package com.dalrovel.arabiaweather;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/* AsyncTask */
public class DownloadWebPage extends AsyncTask<String, String, String> {

  private Context context;
  public AsyncResponse delegate=null;

  public DownloadWebPage(Context context) {
    this.context = context;
  }

  private boolean checkInternetConenction() {

    // get Connectivity Manager object to check connection
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    // Check for network connections
    if (cm != null) {
      return true;
    } else
      return false;
  }

  private boolean isNetworkConnected() {

    boolean result;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // getActiveNetworkInfo returns null when no network is active, which makes doInBackground
    // return "nointernet" without connecting.
    NetworkInfo ni = cm.getActiveNetworkInfo();

    result = (ni != null);

    return result;

  }

  @Override
  protected void onPreExecute() {
  }

  /* doInBackground Method */
  @Override
  protected String doInBackground(String... myurl) {
    String result = "";

    if (!isNetworkConnected()) {
      result="nointernet";
    } else {
      try {

        // Only the first argument is used; any further URLs are ignored.
        String link = myurl[0];

        URL url = new URL(link);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A read or connect timeout throws SocketTimeoutException, which becomes "slowinternet".
        conn.setReadTimeout(15000);/* milliseconds */
        conn.setConnectTimeout(30000);/* milliseconds */
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream is = conn.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String data = "";
        while ((data = reader.readLine()) != null) {
          // readLine strips line terminators, so "a\r\nb" becomes "a\nb\n".
          result += data + "\n";
        }
        reader.close();
        conn.disconnect();

      } catch (SocketTimeoutException e) {
        result="slowinternet";
      } catch (Exception e) {
        // Other failures, such as a malformed URL or an HTTP error status raised by
        // getInputStream, land here.
        result = "Error: " + e.getMessage() + " " + e.toString();
      }
    }
    return result;
  }

  /* onPostExecute hands the result of doInBackground() to the delegate */
  @Override
  protected void onPostExecute(String result) {
    // Runs on the UI thread after doInBackground returns.
    delegate.processResult(result);

  }
}
