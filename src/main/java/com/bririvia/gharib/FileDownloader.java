/*
 * Handles queued requests one by one on the IntentService worker thread. A normal request streams
 * an HTTP reply into TO_PATH, while a CANCEL request only adjusts the per-URI cancel marks.
 * onStartCommand raises a mark on the main thread as soon as a CANCEL arrives. The copy loop
 * checks that mark between reads, and the queued CANCEL lowers it when its turn comes. Receivers
 * follow a download by broadcasts copied from the request: DOWNLOADING, then PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.bririvia.gharib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time in request order, and reports through
 * local broadcasts that carry the request's extras. A CANCEL request takes effect at once for a
 * running or queued download of its URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.bririvia.gharib.FileDownloader.action.CANCEL";

    /**
     * A new PROGRESS broadcast is sent once at least 65536 bytes have arrived since the last one.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Cancel marks per URI, counted since a URI can be cancelled again before the first CANCEL
     * request is handled. Raised on the main thread and lowered on the worker thread.
     */
    private final Map<String, Integer> cancelMarks = new HashMap<String, Integer>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through this manager, so only receivers in this process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the request is queued, so a CANCEL reaches the running
     * download and the queued ones at once. The CANCEL request is queued as well and lowers its
     * mark in onHandleIntent, after every download queued before it has been handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL requests touch the marks here. Every request, including the CANCEL, is still
        // queued by the super call.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
            if (uri != null) {
                changeCancelMark(uri, 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized void changeCancelMark(String uri, int change) {
        Integer marks = cancelMarks.get(uri);
        // Example: two CANCELs for the URI "u" raise its count to 2. Handling the first leaves 1,
        // so "u" stays cancelled; handling the second removes the key. A count at or below zero is
        // removed rather than stored, so containsKey alone means cancelled.
        int count = ((marks != null) ? marks : 0) + change;
        if (count > 0) {
            cancelMarks.put(uri, count);
        } else {
            cancelMarks.remove(uri);
        }
    }

    /**
     * Synchronized because the main thread writes the map while the worker thread reads it.
     */
    private synchronized boolean isCancelled(String uri) {
        return cancelMarks.containsKey(uri);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request is ignored without any broadcast.
        if (request == null) {
            return;
        }
        String fromUri = request.getStringExtra("com.bririvia.gharib.extra.FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            if (fromUri != null) {
                changeCancelMark(fromUri, -1);
            }
            // A CANCEL request never broadcasts anything itself.
            return;
        }
        String toPath = request.getStringExtra("com.bririvia.gharib.extra.TO_PATH");
        // Empty strings are refused like nulls, and no DOWNLOADING broadcast goes out before this
        // ERROR.
        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null)
                || (toPath.length() == 0)) {
            broadcastError(request, "No URI or path to download");
        } else if (isCancelled(fromUri)) {
            broadcast(newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.CANCELLED", request));
        } else {
            broadcast(newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADING", request));
            // DOWNLOADING goes out before the connection is made, so receivers see it even when
            // the connection then fails.
            download(request, fromUri, toPath);
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        File file = new File(toPath);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean fileOpened = false;
        boolean cancelled = false;
        String errorMessage = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends as an ERROR
            // broadcast before any file is opened.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra("com.bririvia.gharib.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code makes the request. A network failure here is caught below
            // and the file is left untouched.
            int responseCode = connection.getResponseCode();
            String mimeType = mimeTypeOf(connection.getContentType());
            // Only 200 counts as success. Any other code, for example 404, becomes the message
            // "HTTP 404".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + responseCode;
            } else if (isUnacceptable(mimeType, request.getStringArrayListExtra(
                    "com.bririvia.gharib.extra.UNACCEPTABLE_MIME_TYPES"))) {
                // The type compared is the one without parameters, taken from mimeTypeOf.
                errorMessage = "Unacceptable content type " + mimeType;
            } else {
                // 0 when the server sends no length.
                long total = Math.max(connection.getContentLength(), 0);
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                // Opening the stream truncates any file already at TO_PATH, so from here on every
                // failure or cancel deletes it.
                fileOpened = true;
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after a read and before the write, so the chunk just read is
                    // dropped and the cancel takes effect within one read.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: with full 8192-byte reads, a 100000-byte reply sends PROGRESS at
                    // 65536. It then sends a final one at 100000 after the close, with total 0
                    // when the server sent no length.
                    if (done - reported >= PROGRESS_STEP) {
                        broadcastProgress(request, done, total);
                        reported = done;
                    }
                }
                // A cancelled stream is left open here; the finally block closes it before the
                // file is deleted.
                if (!cancelled) {
                    // Closed here so that a failing close counts as an error.
                    out.close();
                    out = null;
                    broadcastProgress(request, done, total);
                }
            }
        } catch (IOException e) {
            // An exception with no message is reported by its class name, for example
            // "SocketTimeoutException".
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
        } finally {
            closeQuietly(in);
            // out is already null after a successful close, so only a stream left open by an error
            // or a cancel is closed here.
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only a file this download wrote to is deleted; a refused reply leaves TO_PATH alone.
        if (cancelled) {
            // A cancel always comes after the file was opened, so the partial file is deleted.
            file.delete();
            broadcast(newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.CANCELLED", request));
        } else if (errorMessage != null) {
            if (fileOpened) {
                file.delete();
            }
            broadcastError(request, errorMessage);
        } else {
            broadcast(newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.DOWNLOADED", request));
        }
    }

    // "audio/mpeg; charset=x" gives "audio/mpeg"; null stays null.
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim();
    }

    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptableTypes) {
        // A reply with no Content-Type, or a request without the list, is always accepted. The
        // match ignores case, so "Audio/MPEG" matches "audio/mpeg".
        if ((mimeType != null) && (unacceptableTypes != null)) {
            for (String type : unacceptableTypes) {
                if (mimeType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can tell downloads apart by FROM_URI
        // or TO_PATH.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcast(Intent broadcastIntent) {
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent progressIntent = newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.PROGRESS", request);
        // Both values are longs, and the total is 0 when the length is unknown.
        progressIntent.putExtra("com.bririvia.gharib.extra.PROGRESS_BYTES", progress);
        progressIntent.putExtra("com.bririvia.gharib.extra.TOTAL_BYTES", total);
        broadcast(progressIntent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent errorIntent = newBroadcast("com.bririvia.gharib.FileDownloader.broadcast.ERROR", request);
        errorIntent.putExtra("com.bririvia.gharib.extra.ERROR_MESSAGE", errorMessage);
        broadcast(errorIntent);
    }
}
