package com.elvezo.momolandtopsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a stream's status page (/7.html on the stream's host and port) and parses it. A failure
 * is told with the stream's uri and a code (-1 not a status line, -2 no connection, -3 an error
 * status), and the lookup then ends with an empty result.
 */
class PlaylistFetcher extends LoadTask<String, LoadResult> {
    static final int NOT_A_STATUS_LINE = -1;
    static final int NO_CONNECTION = -2;
    static final int ERROR_STATUS = -3;

    interface PlaylistLoadListener {
        void onLoaded(LoadResult loadResult);

        void onError(String html, int failureReason);
    }

    private final PlaylistLoadListener listener;
    private String uri;
    private int failureReason;

    PlaylistFetcher(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Such servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= 400) {
                failureReason = ERROR_STATUS;
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && bytes.size() < 65536) {
                    bytes.write(buffer, 0, count);
                }
            }
            LoadResult result = LoadResult.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (result == null) {
                failureReason = NOT_A_STATUS_LINE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            failureReason = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(uri, failureReason);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }
}
