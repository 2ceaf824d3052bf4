package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/**
 * A stream server's status, as its status page (7.html) gives it: the comma-separated values
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title.
 */
public class TrackMetadata {
    /**
     * Every empty() call returns this one instance; its fields are public, so it must not be
     * changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** The status of a status page, or null when the page doesn't hold one. */
    static TrackMetadata parse(String page) {
        // Tags are removed first, so "<body>1,1,5,100,1,128,Live</body>" parses.
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "…,128,A, B" gives the title "A, B". Six
        // values give an empty title; fewer give null.
        String[] values = body.split(",", 7);
        if (values.length < 6) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.streamTitle = values.length > 6 ? values[6].trim() : "";
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
