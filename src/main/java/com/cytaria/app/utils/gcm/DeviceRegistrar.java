/*
 * Registers and unregisters the device's push id with the app server by POSTing form-encoded
 * parameters. register saves the id in default shared preferences under "regId", adds device
 * details through addDeviceInfo, and calls postToServer up to five times with a doubling delay.
 * unregister posts once and clears the stored id only if that post returns normally. postToServer
 * throws IOException on a non-200 status, and that exception drives register's retry loop.
 */
package com.cytaria.app.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.cytaria.app.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class DeviceRegistrar {

    /**
     * One shared generator adds 0–999 ms of jitter to the first retry delay.
     */
    private static final Random random = new Random();

    /**
     * Fills in the map passed by the caller and returns that same map; each key written before the
     * telephony block has a fallback, so those keys are always present.
     */
    public static Map<String, String> addDeviceInfo(final Context context, Map<String, String> params) {
        params.put("app_name", "NewsApp");
        try {
            params.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // A failed package lookup still writes the key, with an empty value.
            params.put("app_version", "");
        }
        params.put("phone_android_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
        params.put("phone_android_rom", Build.VERSION.RELEASE);
        params.put("phone_brand", Build.MANUFACTURER + " - " + Build.BRAND);
        params.put("phone_model", Build.MODEL + " - " + Build.PRODUCT);

        params.put("uid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Sends "0" when the feature preference is true (its default) and "1" when it is false.
        params.put("message_level", preferences.getBoolean(context.getString(R.string.pref_notifications_feature_key), true) ? "0" : "1");

        // Telephony details are best effort: a failed cast, a null location or a denied permission
        // throws, and the remaining keys in this block are skipped without failing registration.
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation cellLocation = (GsmCellLocation) tel.getCellLocation();
            params.put("phone_telco", tel.getSimOperatorName());
            int cid = cellLocation.getCid();
            int lac = cellLocation.getLac();
            // Sent as "cid, lac", for example "1234, 56".
            params.put("phone_cid_lac", String.valueOf(cid) + ", " + String.valueOf(lac));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Returns true as soon as one post succeeds, and false after the fifth failure or on
     * interruption.
     */
    public static boolean register(final Context context, String regId) {
        boolean registered = false;
        Map<String, String> params = new HashMap<String, String>();
        // The id is saved before any network attempt, so it stays stored even if every post fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regId", regId).commit();
        // An empty id leaves out the "registration" key entirely.
        if (!regId.equals("")) {
            params.put("registration", regId);
        }
        params = addDeviceInfo(context, params);

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        long backoff = 2000 + random.nextInt(1000);
        // Example with a first delay of 2500 ms: failures 1–4 sleep 2500, 5000, 10000 and 20000 ms
        // (37.5 s in total), and the fifth failure returns false without sleeping.
        for (int i = 1; i <= 5; i++) {
            try {
                postToServer("https://api.example/cgm/register_device", params);
                com.google.android.a.c_2.a(context, true);
                return true;
            } catch (IOException e) {
                // Retrying on any error
                if (i == 5) {
                    return false;
                }
                try {
                    // The interrupt flag is set again before returning, so code further up can
                    // still see the interruption.
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Thread.currentThread().interrupt();
                    return false;
                }
                backoff *= 2;
            }
        }

        return registered;
    }

    /**
     * Makes a single attempt. On IOException the stored "regId" is left unchanged and nothing is
     * reported to the caller.
     */
    public static void unregister(final Context context, String regId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<String, String>();
        // As in register, an empty id sends no "registration" key.
        if (!regId.equals("")) {
            params.put("registration", regId);
        }
        try {
            postToServer("https://api.example/cgm/unregister_device", params);
            com.google.android.a.c_2.a(context, false);
            preferences.edit().putString("regId", "").commit();
        } catch (IOException e) {
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param serverUrl the server url.
     * @param params request parameters.
     */
    private static void postToServer(String serverUrl, Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(serverUrl);
        } catch (MalformedURLException e) {
            // A malformed URL becomes an unchecked IllegalArgumentException rather than an
            // IOException, so register's retry loop does not catch it.
            throw new IllegalArgumentException("invalid serverUrl: " + serverUrl);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constrtuct the body of the POST request, values are form-encoded
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Only the values are URL-encoded, and String.valueOf turns a null value into "null";
            // for example {uid: "a b"} gives "uid=a+b". Pairs follow the map's iteration order,
            // which a HashMap does not fix.
            bodyBuilder.append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        // The byte count computed here is what fixed-length streaming mode is told, so these exact
        // bytes must be the ones written.
        byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        try {
            // proceed with http POST
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Declaring the length up front lets the connection stream the body without buffering
            // or chunking it.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            //post data
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle response
            int status = conn.getResponseCode();
            // Only HTTP 200 counts as success; any other status throws IOException, which register
            // treats as a reason to retry.
            if (status == HttpURLConnection.HTTP_OK) {
            } else {
                throw new IOException("Post failed with error code " + status);
            }
        } catch (RuntimeException e) {
            // RuntimeExceptions from the connection are printed and not rethrown, so the method
            // returns normally and callers take that as success.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is released in every case, including after the IOException for a
                // bad status.
                conn.disconnect();
            }
        }

    }
}
