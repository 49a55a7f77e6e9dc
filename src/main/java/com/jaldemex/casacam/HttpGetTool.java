/*
 * Fetches one URL in the background with an HTTP GET and hands the response body to listeners as a
 * broadcast whose action is the string given at construction. onPreExecute checks connectivity
 * before the background work starts and stores the answer in isConnect. doInBackground reads that
 * flag, issues the request, then broadcasts and returns the body; onPostExecute does nothing with
 * it.
 */
package com.jaldemex.casacam;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.torsavio.cloud.Tools;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTool extends AsyncTask<String, Void, String>
{
    private Context context;
    private boolean isConnect;
    /**
     * Intent action for the result broadcast; a receiver must register for this exact string to
     * get the "result" extra.
     */
    private String from;

    public HttpGetTool(Context c, String from)
    {
        context = c;
        this.from = from;
        isConnect = false;
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
            super.onPreExecute();
            ConnectivityManager cManager = ((ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE));
            NetworkInfo netInfo = cManager.getActiveNetworkInfo();
            // Only a network that is both connected and available lets the request run; otherwise
            // isConnect keeps its false value from the constructor.
            if ( netInfo != null && netInfo.isConnected() && netInfo.isAvailable() )
                isConnect = true;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        try
        {
            String result = null;
            // Only sUrl[0] is fetched, and any further URLs are ignored.
            if ( isConnect && sUrl != null && sUrl.length != 0 )
            {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(sUrl[0]);

                httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
                BasicResponseHandler rh = new BasicResponseHandler();

                try {
                    // BasicResponseHandler returns the body as a string and throws for a status of
                    // 300 or above, so such a response leaves result null and sends no broadcast.
                    result = httpClient.execute(httpGet, rh);
                } catch (Exception e) {
                    System.out.println("error");
                }

                // A new client is made on each call, so its connections are shut down here whether
                // or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }

            if ( !isCancelled() && result != null )
            {
                Intent intent = new Intent(from);
                intent.putExtra("result", result);
                context.sendBroadcast(intent);
            }

            if ( result != null )
                System.out.println(result);

            return result;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }

        // Reached only when an exception escapes the block above, so callers get "" for an
        // internal error and null for no network, no URL or a failed request.
        return "";
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
}
