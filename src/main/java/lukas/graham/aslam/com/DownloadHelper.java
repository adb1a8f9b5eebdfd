/*
 * Copies an HTTP GET body into a sibling ".part" file and renames it onto the target at the end.
 * Status and content type are checked before any file is created, so a rejected answer writes
 * nothing. The listener sees setTotalBytes once, then onProgress at step boundaries, then a final
 * onProgress. True from any onProgress returns early, and the finally blocks still close the
 * streams and disconnect the connection.
 */
package lukas.graham.aslam.com;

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
 * Downloads a URL to a file over HTTP. The bytes go to the target path plus ".part" and the file
 * is renamed to the target only when the download is complete, so a stopped or failed download
 * never leaves a partial file under the target name.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Bytes between two onProgress calls.
         */
        int getProgressStep();
    }

    private DownloadHelper() {
    }

    /**
     * A GET with the Accept header when one is given. A non-2xx answer or a content type in
     * unacceptableMimeTypes is an IOException. The listener gets the content length (0 when
     * unknown), then onProgress every getProgressStep() bytes and once at the end. When onProgress
     * returns true the download stops and the ".part" file stays.
     */
    public static void download(String url, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code fails here; e.g. a 404 with message "Not Found" gives "HTTP 404 Not
            // Found for " plus the url.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + " for " + url);
            }
            String contentType = connection.getContentType();
            // With no Content-Type header or no set, every type passes. The header value is
            // lowered before the lookup, so set entries must be lower case to match.
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" gives "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown or too big for an int, and the
            // listener then sees 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File partial = new File(target.getPath() + ".part");
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    // Example with a step of 100000 and full 8192-byte reads: the first call comes
                    // at 106496 bytes (13 reads), the next target is 206496, and that is reached
                    // at 212992. A step of 0 or less calls onProgress after every read.
                    long nextProgress = listener.getProgressStep();
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        if (progressBytes >= nextProgress) {
                            if (listener.onProgress(progressBytes)) {
                                return;
                            }
                            nextProgress = progressBytes + listener.getProgressStep();
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (listener.onProgress(progressBytes)) {
                return;
            }
            // The old target is removed before the rename, so in between no file has the target
            // name; a failed rename keeps the ".part" file.
            if (target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to rename " + partial + " to " + target);
            }
        } finally {
            connection.disconnect();
        }
    }
}
