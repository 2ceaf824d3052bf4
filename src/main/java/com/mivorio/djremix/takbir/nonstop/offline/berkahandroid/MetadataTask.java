package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page from its server and reads it into TrackMetadata. A page
 * that can't be read is reported to onError with its html and a code, then the listener gets
 * the empty metadata.
 */
public class MetadataTask extends PendingLoadTask<String, TrackMetadata> {
    /** The page came but holds no status. */
    public static final int BAD_PAGE = -1;
    /** The server could not be reached. */
    public static final int NO_RESPONSE = -2;
    /** The server answered with an HTTP error. */
    public static final int HTTP_ERROR = -3;

    public interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private final Listener listener;
    private String html;
    private int errorCode;

    public MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                // For 400 and above the body comes from the error stream, which can be null; the
                // loop then reads nothing and html is "".
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                html = page.toString("UTF-8");
                if (code >= 400) {
                    errorCode = HTTP_ERROR;
                    return null;
                }
                TrackMetadata metadata = TrackMetadata.parse(html);
                // 0 marks a parsed page; a page TrackMetadata.parse can't read gives BAD_PAGE.
                errorCode = metadata == null ? BAD_PAGE : 0;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // html stays null when the failure came before any page was read.
            errorCode = NO_RESPONSE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onError always comes before onMetadata, and onMetadata is called on every path.
        if (metadata == null) {
            listener.onError(html, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
