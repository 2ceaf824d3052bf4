/*
 * download opens an HTTP connection, rejects any answer other than 200 and any listed content
 * type, then streams the body into a .part file beside the target while the callback tracks
 * progress and may cancel. Only an uncancelled fetch is renamed onto the target; otherwise the
 * partial file is deleted. Failures surface as IOException, and the finally block disconnects in
 * every case.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a file over HTTP into place, reporting progress; a cancelled fetch leaves no file. */
public final class HttpFetcher {
    public interface ProgressCallback {
        int getProgressInterval();

        /** Returns true to cancel the fetch. */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private HttpFetcher() {
    }

    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Only the content type is lowercased, so listed prefixes must be lower case;
                    // "text/html; charset=UTF-8" matches "text/html".
                    if (mimeType.toLowerCase().startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged.
            callback.setTotalBytes(connection.getContentLength());
            File partial = new File(file.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                long reported = 0;
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // A report fires once an interval's worth of bytes has arrived since the last
                    // one; with interval 65536 and 16384-byte reads, reports come at 65536, 131072
                    // and so on, and the call after the loop reports the exact total.
                    if (total - reported >= callback.getProgressInterval()) {
                        reported = total;
                        cancelled = callback.onProgress(total);
                    }
                }
                if (!cancelled) {
                    cancelled = callback.onProgress(total);
                }
            }
            if (cancelled || !partial.renameTo(file)) {
                partial.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
