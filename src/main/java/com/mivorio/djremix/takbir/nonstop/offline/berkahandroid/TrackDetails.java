package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** The tags of an audio file. */
public class TrackDetails {
    /**
     * As RemoteInfoTask fills these, each is null when the file lacks that tag.
     */
    public String artist;
    public String album;
    public String genre;
    public String year;
}
