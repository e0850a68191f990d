/*
 * Runs the update check on its own thread and returns to the UI thread only to show the dialog.
 * read fetches the answer, compareVersions decides whether it is newer, and showUpdateDialog
 * offers the url. The singleton keeps no state between calls, so each call is a separate check.
 */
package com.zalnolio.cchelper.xiaolajiao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.xiaolajiao.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update check. The address comes from the manifest's meta-data "update_url" and answers
 * {"versionName": "...", "url": "..."}. When that version is newer than the app's, a dialog
 * offers it and OK opens its url. A failed check is only logged.
 */
public class OTAManager {
    private static final String TAG = "OTAManager";
    private static final String META_UPDATE_URL = "update_url";

    private static final OTAManager sInstance = new OTAManager();

    public static OTAManager getInstance() {
        return sInstance;
    }

    public void initAutoUpdateVersion(final Activity activity) {
        final String appVersion = InfoUtil.getAppVersionName(activity);
        final String address;
        try {
            // With no meta-data bundle the address is null, and the empty check below turns that
            // into a logged return.
            Bundle meta = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            address = meta == null ? null : meta.getString(META_UPDATE_URL);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "update check failed", e);
            return;
        }
        if (TextUtils.isEmpty(address)) {
            Log.w(TAG, "update check failed: no " + META_UPDATE_URL);
            return;
        }
        // Network access is not allowed on the main thread, so the fetch runs on a named
        // background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing versionName, bad JSON, an HTTP error or a timeout each throws and
                    // ends in the log below; a missing url becomes an empty string.
                    JSONObject newest = new JSONObject(read(address));
                    final String version = newest.getString("versionName");
                    final String url = newest.optString("url");
                    Log.d(TAG, "newest version " + version + ", app version " + appVersion);
                    if (compareVersions(version, appVersion) > 0) {
                        // The dialog must be built on the UI thread, so the result is posted back
                        // to the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(activity, version, url);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w(TAG, "update check failed", e);
                }
            }
        }, "ota_check").start();
    }

    private static String read(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each give up after 5000 ms.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            // Any answer other than 200 counts as a failure, with the code in the message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Compares dotted versions part by part as numbers: "1.10" is newer than "1.9".
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0". For "1.10" against "1.9" the
            // first parts tie, and 10 beats 9.
            int diff = Long.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        // Keeps the leading digits of a part: "3-beta" gives 3 and "rc1" gives 0. A run of digits
        // too long for a long throws NumberFormatException, which the check's catch logs.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private void showUpdateDialog(final Activity activity, String version, final String url) {
        // The answer arrives some time after the request, so an activity that is already finishing
        // gets no dialog.
        if (activity.isFinishing()) {
            return;
        }
        // Not cancelable: back and touches outside leave the dialog open, so OK is the only way to
        // close it.
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.cc_app_name)
                .setMessage(activity.getString(R.string.force_update_tip, version))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With an empty url, OK just closes the dialog without opening anything.
                        if (!TextUtils.isEmpty(url)) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                }).show();
    }
}
