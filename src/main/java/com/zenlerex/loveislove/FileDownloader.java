/*
 * Handles one download per request in onHandleIntent: it checks the target, connects, rejects
 * non-2xx codes and unwanted MIME types, copies the body into the temporary file while
 * sendProgress reports at most once per PROGRESS_INTERVAL_MS, then renames that file onto the
 * target. Any IOException on the way deletes the temporary file and ends in a single ERROR
 * broadcast. The temporary name uses AudioCacheMap.TEMP_SUFFIX, the same suffix
 * AudioCacheMap.getTempPath adds, so both agree on where a partial download lives.
 */
package com.zenlerex.loveislove;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP into a temporary file beside EXTRA_TO_PATH and moves it there
 * once it is complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR with a message, or
 * CANCELLED when the target exists and EXTRA_OVERWRITE is false, each with the request's extras.
 */
public class FileDownloader extends BroadcastingIntentService {
    /**
     * Throttle for PROGRESS broadcasts during the copy, so a fast stream of 8192-byte reads does
     * not send one broadcast per read.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        // False: onStartCommand does not put this service in the foreground.
        super(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        // Overwrite defaults to false, so an existing target stops the request before DOWNLOADING
        // is sent or any connection is opened.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it also
            // ends in ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes; a 404, for example, becomes an IOException whose text ends up in
            // the ERROR message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is looked up as
                // "audio/mpeg"; list entries must be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // -1 when the server gives no length; it is passed on as TOTAL_BYTES unchanged.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first read always report, since now minus 0 exceeds the
            // interval.
            long lastProgressTime = 0;
            // Try-with-resources closes the file here, before the rename below uses it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // Reports the final byte count even when the last read fell inside the throttle
            // interval.
            sendProgress(intent, progressBytes, totalBytes);
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes the partial file so no .part file stays behind after a failure.
            temp.delete();
            // e.toString() includes the exception class, e.g. "java.io.IOException: HTTP 404 Not
            // Found".
            send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // Null when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent intent, long progressBytes, long totalBytes) {
        send(result(intent, "PROGRESS")
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
    }
}
