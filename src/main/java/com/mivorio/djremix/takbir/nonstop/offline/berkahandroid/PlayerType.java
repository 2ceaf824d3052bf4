package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

/** How the player plays: albums stream their tracks. */
public enum PlayerType {
    /**
     * The only value, so every player of this type streams.
     */
    STREAM
}
