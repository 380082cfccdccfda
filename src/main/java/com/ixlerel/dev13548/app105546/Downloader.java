/*
 * Opens one HTTP connection and checks the status and content type before reading, then copies the
 * body into the file in 8 KB chunks. The listener first gets the total length, then is called each
 * time the byte count crosses the next threshold and once more at the end. A true answer at any
 * call stops the copy and deletes the file. The connection is disconnected in every case.
 */
package com.ixlerel.dev13548.app105546;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class Downloader {

    public interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * Throws IOException for an answer other than 2xx or of an unacceptable mime type. A stopped
     * or failed transfer leaves no file behind.
     */
    public static void download(String from, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged.
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = listener.getProgressInterval();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With an interval of 65536, the first report comes at the read that brings
                    // the total to 65536 or more, and the next threshold is that total plus 65536.
                    if (bytes >= next) {
                        next = bytes + listener.getProgressInterval();
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A copy that ran to the end gets one final report with the full count, even if no
                // threshold was crossed; that answer can still stop the download and delete the
                // file.
                if (!stopped) {
                    stopped = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                // A read or write error also counts as stopped, so the partial file is deleted
                // before the error is rethrown.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
