/*
 * Fetches one URL into a file over a plain HttpURLConnection. download checks the status code and
 * the content type before anything is written, tells the listener the expected length, then copies
 * the body in 16 KB reads, asking the listener whether to stop each time another threshold of
 * bytes has arrived. A last progress call at the end gives the full count and a final chance to
 * cancel, and a cancel at either point deletes the file after the streams are closed.
 */
package com.elvezo.momolandtopsong;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can cancel it.
 */
final class HttpDownloader {

    interface Listener {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs the uri with the Accept header, following redirects. A status other than 2xx or a
     * content type listed as unacceptable ends in an IOException. A cancelled download leaves no
     * file behind.
     */
    static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Waits up to 15 s to connect and 30 s between reads before failing with an
            // IOException.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This call sends the request; a server that does not answer ends here with an
            // IOException.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the type before any parameters, so "audio/mpeg; charset=x" is
                // compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // Raised to at least 1 so nextReport always moves past total and reports stay spaced.
            long threshold = Math.max(listener.getUpdateThreshold(), 1);
            long total = 0;
            long nextReport = threshold;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(to))) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Example: with a threshold of 100000 and full 16384-byte reads, the first
                    // report comes at 114688 bytes and the next at or after 214688.
                    if (total >= nextReport) {
                        nextReport = total + threshold;
                        if (listener.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            // The short-circuit skips the final report after a cancel in the loop; otherwise the
            // listener always sees the full total once more and may still cancel.
            if (cancelled || listener.onProgress(total)) {
                to.delete();
            }
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }
}
