package com.ixlerel.dev13548.app105546;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, GET <server>/7.html, whose body holds the comma list
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
final class MetadataFetchTask extends TrackInfoLoader<String, StreamInfo> {

    /** Receives the stream's status; a page that could not be read gives onError, then empty(). */
    interface MediaCallback {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * html is the stream's url; code is -1 when the page could not be fetched, -3 when it holds
         * no status list, else the HTTP status of the page.
         */
        default void onError(String html, int code) {
        }
    }

    private final MediaCallback callback;
    private String errorUrl;
    private int errorCode;

    MetadataFetchTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Set before the URL is built, so a malformed url is still reported, as code -1.
        errorUrl = urls[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers answer with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 10 s; an expired one throws an IOException and gives code -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The response code is kept after the first call, so asking again sends no new
                    // request.
                    errorCode = connection.getResponseCode();
                    return StreamInfo.empty();
                }
                final StreamInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = -3;
                    return StreamInfo.empty();
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // 0 is the field's start value and means success. On an error, onError comes first and
        // onStreamInfo still gets empty().
        if (errorCode != 0) {
            callback.onError(errorUrl, errorCode);
        }
        callback.onStreamInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status list of a page, null when the page holds none. */
    private static StreamInfo parse(String page) {
        // Tags are stripped and the split stops at 7 parts, so the title may contain commas.
        // "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives the title "Artist - Song,
        // Live". Six fields give an empty title.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
