package com.android.busstop.Utils.MyConnection;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs the Uri given to execute (parameters in its query string) and hands the response body to
 * the delegate on the UI thread. A failed request hands "", which the callers' JSON parsing
 * rejects.
 */
public class MyConnectionClass extends AsyncTask<Uri, Void, String> {
    private MyAsyncInterface delegate;
    private byte[] body;

    public MyConnectionClass(MyAsyncInterface delegate) {
        this(delegate, null);
    }

    /**
     * Sends body as the request body, for uploads.
     */
    public MyConnectionClass(MyAsyncInterface delegate, byte[] body) {
        this.delegate = delegate;
        this.body = body;
    }

    @Override
    protected String doInBackground(Uri... uris) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(uris[0].toString()).openConnection();
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();
        } catch (IOException e) {
            Log.e("MyConnectionClass", String.valueOf(e.getMessage()));
            return "";
        }
    }

    @Override
    protected void onPostExecute(String output) {
        delegate.processFinish(output);
    }
}
