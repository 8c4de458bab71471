/*
 * Saves the file that the intent's data URI points to into the public Downloads folder, then
 * closes with a result for whichever activity started it. onCreate hands the blocking work to a
 * new thread running download. It then posts back to the UI thread to set RESULT_OK or
 * RESULT_CANCELED and finish, so the activity shows no screen of its own.
 */
package com.j.android.ezt;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import unnamed.AppUtils;

/**
 * Downloads the file its intent links to into the device's Downloads folder; RESULT_OK once saved.
 */
public class DownloadActivity extends Activity {
    public static final int REQUEST_CODE = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri link = getIntent().getData();
        // The HTTP call and the file write run off the main thread; setResult and finish must run
        // on it, hence runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean saved = download(link);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(saved ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }).start();
    }

    private boolean download(Uri link) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try (Response response = AppUtils.http.newCall(new Request.Builder().url(link.toString()).build()).execute()) {
            // A non-2xx status, or a Downloads folder that is missing and cannot be created, gives
            // false before anything is written.
            if (!response.isSuccessful() || (!folder.isDirectory() && !folder.mkdirs())) {
                return false;
            }
            // The name is the link's last path segment, so a link ending in /a/b.torrent saves as
            // b.torrent; an existing file of that name is overwritten.
            try (OutputStream out = new FileOutputStream(new File(folder, link.getLastPathSegment()))) {
                // The whole body is read into memory first; any IO failure here falls to the catch
                // and yields false.
                out.write(response.body().bytes());
            }
            return true;
        } catch (Exception ex) {
            AppUtils.logError(ex);
            return false;
        }
    }
}
