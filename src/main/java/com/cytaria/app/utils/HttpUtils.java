/*
 * Wraps HTTP access over both HttpURLConnection and the Apache client: resources are fetched
 * through a fixed CDN prefix, and pages and responses are read with a fresh client per call;
 * connectivity is read from ConnectivityManager. Checked exceptions from the Apache calls are
 * rethrown unchecked by sneakyThrow, so callers compile without catch blocks yet still receive
 * IOException or ClientProtocolException at run time.
 */
package com.cytaria.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Class containing Http methods
 */
public class HttpUtils {

    public static InputStream openStream (final String urlString) {
        final String prefix = "http://c0.cdn.example/";
        String url;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            url = prefix + urlString.replaceFirst("https", "http").replaceFirst("http://", "");
        } else {
            url = prefix + urlString.replaceFirst("http://", "");
        }
        java.io.BufferedInputStream in = null;
        final HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting waits at most 15 seconds; any IOException, a failed connect included,
            // leaves in as null, so callers must check for null and are responsible for closing
            // the stream.
            connection.setConnectTimeout(15000);
            in = new BufferedInputStream(connection.getInputStream());
        } catch (IOException ignored) {
        }
        return in;
    }

    public static void executeGet (final String url) {
        final HttpClient httpClient = new DefaultHttpClient();

        try {
            final HttpGet request = new HttpGet(url);
            // SO_TIMEOUT is in milliseconds, so the socket waits at most 3.6 seconds for data;
            // failures are printed and swallowed.
            request.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,3600);
            httpClient.execute(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Releases the connection that the unread response holds.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public static String fetchString (final String uri) {
        String response = null;
        final HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(httpParameters, true);

        final HttpClient httpClient = new DefaultHttpClient(httpParameters);
        final HttpGet request = new HttpGet(uri);
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(request);
            // Reads the whole entity into one String decoded as UTF-8.
            response = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
        } catch (final ClientProtocolException e) {
            // The throw lets the compiler see this branch end; sneakyThrow itself throws the
            // original exception and never returns.
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        } catch (final IOException e) {
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }
        return response;
    }

    public static boolean isWifiConnected(final Context context) {
        // Counts a Wi-Fi link that is still connecting as connected.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }

    public static boolean isNetworkAvailable(final Context context) {
        // Checks only that some active network exists, not that it is connected.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo() != null;
    }

    /**
     * Execute a http request without redirection
     *
     * @param url The url to request
     * @return The request response
     */
    public static HttpResponse executeRequest (final String url) {
        HttpResponse httpResponse;
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // With redirects off, a 3xx reply is returned as is, so callers can read its status and
        // Location header.
        HttpClientParams.setRedirecting(httpParams, false);
        final HttpClient httpClient = new DefaultHttpClient(httpParams);
        final HttpGet request = new HttpGet(url);
        try {
            httpResponse = httpClient.execute(request);
        } catch (final ClientProtocolException e) {
            Log.e("NewsApp", "Client error protocol:" + e);
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        } catch (final IOException e) {
            Log.e("NewsApp", "InputStream error:" + e);
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }
        return httpResponse;
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // The cast to T is erased at run time, so no check happens; callers pick RuntimeException
        // as T, which removes the need for a throws clause while the original checked exception is
        // what propagates.
        throw (T) throwable;
    }
}
