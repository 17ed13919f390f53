/*
 * Plain HTTP helpers. One fetches a URL with GET through the Apache HttpClient. The other sends
 * URL-encoded form fields with URLConnection and reads the reply line by line. Both block the
 * calling thread and return an empty string instead of throwing when an I/O error occurs.
 */
package com.utils;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GetDataFromUrl {

    /**
     * Returns the response body whatever the HTTP status, since the status code is never checked.
     * A response without an entity leaves the result empty.
     */
    public static String GetData(String url) {
        String result = "";

        try {
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet, localContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                // The content stream is handed to ConvertToString.convertDate, whose output
                // becomes the result.
                result = ConvertToString.convertDate(instream);
            }

        } catch (Exception e) {
            // Any failure, including a malformed URL, is only logged, and the empty result is
            // returned.
            Log.e("Error","-"+e.toString());
        }
        return result;
    }

    /**
     * Builds a URL-encoded form body from the map and posts it to url. For example, {a=1, b=x y}
     * becomes a=1&b=x+y, with pair order following HashMap iteration, which is not fixed.
     */
    public static String PostData(HashMap<String, String> dataNameValuePairs, String url) {
        String result = "";

        try {
            String data = "";
            // A null map sends an empty body. Every value must be non-null, because
            // URLEncoder.encode throws NullPointerException on null and only IOException is caught
            // here.
            if (dataNameValuePairs != null)
            {
                Set<String> keys = dataNameValuePairs.keySet();
                Iterator<String> itr = keys.iterator();

                String key;
                String value;

                while (itr.hasNext()) {

                    key = itr.next();
                    value = dataNameValuePairs.get(key);

                    if (data.equals("")) {
                        data = URLEncoder.encode(key, "UTF-8") + "="
                                + URLEncoder.encode(value, "UTF-8");

                    } else {
                        data += "&" + URLEncoder.encode(key, "UTF-8") + "="
                                + URLEncoder.encode(value, "UTF-8");
                    }
                }
            }

            URL obj = new URL(url);
            URLConnection conn = obj.openConnection();
            // Enabling output makes an HTTP connection send a POST carrying the body written
            // below.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            try {
                wr.write(data);
                wr.flush();
            } finally {
                wr.close();
            }
            // Opening the input stream completes the request. For an HTTP error status it throws
            // IOException, so the result stays empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so each line gets a "\n" back, and a
                    // non-empty reply therefore always ends with a newline.
                    sb.append(line + "\n");
                }
                // A read error partway through leaves the result empty, because it is assigned
                // only after the loop finishes.
                result = sb.toString();
            } finally {
                try {
                    reader.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

        return result;
    }
}
