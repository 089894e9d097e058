package com.gartefen.Watts;

import android.app.IntentService;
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
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time on the service's worker
 * thread, and reports each step by broadcast. The data goes to a ".part" file that is renamed
 * to TO_PATH when complete. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent $intent, final int $flags, final int $startId) {
        // A cancel is handled here, on the main thread, so it does not wait behind the download it
        // stops. The worker then skips the CANCEL intent.
        if ("com.gartefen.Watts.FileDownloader.action.CANCEL".equals($intent.getAction())) {
            final String s = $intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
            if (s != null && s.equals(this.currentUri)) {
                this.cancelled = true;
            }
        }
        return super.onStartCommand($intent, $flags, $startId);
    }

    @Override
    protected void onHandleIntent(final Intent $intent) {
        if ($intent.getAction() != null) {
            return;
        }
        final String from = $intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI");
        final String to = $intent.getStringExtra("com.gartefen.Watts.extra.TO_PATH");
        final String accept = $intent.getStringExtra("com.gartefen.Watts.extra.ACCEPT_HEADER");
        final boolean autoplay = $intent.getBooleanExtra("com.gartefen.Watts.extra.AUTOPLAY", false);
        final boolean overwrite = $intent.getBooleanExtra("com.gartefen.Watts.extra.OVERWRITE", false);
        final ArrayList<String> refused = $intent.getStringArrayListExtra("com.gartefen.Watts.extra.UNACCEPTABLE_MIME_TYPES");

        this.currentUri = from;
        this.cancelled = false;
        final Intent downloading = result("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADING", from);
        downloading.putExtra("com.gartefen.Watts.extra.TO_PATH", to);
        sendBroadcast(downloading);

        final File file = new File(to);
        final File part = new File(to + ".part");
        try {
            // Without OVERWRITE an existing file is kept and counts as downloaded.
            if (overwrite || !file.exists()) {
                final HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
                c.setRequestProperty("Accept", accept);
                try {
                    final String type = c.getContentType();
                    if (type != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                        final Intent error = result("com.gartefen.Watts.FileDownloader.broadcast.ERROR", from);
                        error.putExtra("com.gartefen.Watts.extra.ERROR_MESSAGE", getString(R.string.download_refused_type, type));
                        sendBroadcast(error);
                        return;
                    }
                    // A total of 0 tells the receivers that the size is unknown.
                    final long total = Math.max(c.getContentLength(), 0);
                    long bytes = 0;
                    long reported = 0;
                    sendProgress(from, bytes, total);
                    final InputStream in = c.getInputStream();
                    final OutputStream out = new FileOutputStream(part);
                    try {
                        final byte[] buffer = new byte[8192];
                        int n;
                        while (!this.cancelled && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            bytes += n;
                            // Progress is reported every 64 KiB.
                            if (bytes - reported >= 65536) {
                                reported = bytes;
                                sendProgress(from, bytes, total);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    c.disconnect();
                }
                if (this.cancelled) {
                    part.delete();
                    sendBroadcast(result("com.gartefen.Watts.FileDownloader.broadcast.CANCELLED", from));
                    return;
                }
                file.delete();
                if (!part.renameTo(file)) {
                    sendBroadcast(result("com.gartefen.Watts.FileDownloader.broadcast.ERROR", from));
                    return;
                }
            }
            final Intent downloaded = result("com.gartefen.Watts.FileDownloader.broadcast.DOWNLOADED", from);
            downloaded.putExtra("com.gartefen.Watts.extra.TO_PATH", to);
            downloaded.putExtra("com.gartefen.Watts.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloaded);
        } catch (final IOException e) {
            part.delete();
            final Intent error = result("com.gartefen.Watts.FileDownloader.broadcast.ERROR", from);
            error.putExtra("com.gartefen.Watts.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            this.currentUri = null;
        }
    }

    private void sendProgress(final String $from_uri, final long $bytes, final long $total) {
        final Intent i = result("com.gartefen.Watts.FileDownloader.broadcast.PROGRESS", $from_uri);
        i.putExtra("com.gartefen.Watts.extra.PROGRESS_BYTES", $bytes);
        i.putExtra("com.gartefen.Watts.extra.TOTAL_BYTES", $total);
        sendBroadcast(i);
    }

    /**
     * A result broadcast for FROM_URI.
     */
    private Intent result(final String $action, final String $from_uri) {
        final Intent i = new Intent($action);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.gartefen.Watts.extra.FROM_URI", $from_uri);
        return i;
    }
}
