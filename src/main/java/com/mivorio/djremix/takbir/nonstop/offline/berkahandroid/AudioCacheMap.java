/*
 * Holds, for each track uri, a CacheItem with the downloaded file's name, whether it plays, its
 * state and its progress. Setters create the entry on first use. Readers never create one; they
 * return CacheItem.empty() or empty strings instead. Only bare file names are stored, and full
 * paths are rebuilt against the download folder each time they are read.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: for each track uri, its CacheItem. It is kept in a private file as JSON by
 * AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {
    public interface ChangeListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared instance with no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public ChangeListener changeListener;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap does not accept null keys, which is why the readers test for a null uri
     * before touching it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /** Downloads go to the app's own folder on external storage, which needs no permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A file name for a track: a hash of its uri, with the uri's extension. */
    public String generatePath(String fromUri) {
        // A uri with no slash keeps its whole text as the name, since lastIndexOf returns -1 and
        // -1 + 1 is 0.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The condition dot > 0 means a name like ".hidden" gets no extension. Example:
        // "x.mp3?a=1" gives ".mp3?a=1", which is stripped to ".mp3a1".
        String extension = dot > 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        // The name is the uri's hashCode in hex plus the cleaned extension, placed under
        // getDirectory().
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    /** The track has an entry. */
    public boolean isLoaded(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /** The track has an entry with a file. */
    public boolean contains(String fromUri) {
        // An entry whose file name is empty counts as loaded but not as contained.
        return isLoaded(fromUri) && items.get(fromUri).fileName.length() > 0;
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * get-then-put: the first call for a uri stores a fresh CacheItem, and later calls return that
     * same object, so setters change it in place.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public String getPath(String fromUri) {
        // Rebuilt from the folder and stored name. An uncontained uri gives "".
        return contains(fromUri) ? new File(getDirectory(), items.get(fromUri).fileName).getPath() : "";
    }

    public void setPath(String fromUri, String path) {
        // Only the name part is kept: "/any/dir/1a2b.mp3" is stored as "1a2b.mp3".
        entry(fromUri).fileName = new File(path).getName();
    }

    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setStatus(String fromUri, CacheItem.CacheState state) {
        // The state is stored before the listener runs, so a listener that reads it back sees the
        // new value.
        entry(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    public void setPlayable(String fromUri, boolean playable) {
        entry(fromUri).playable = playable;
    }

    public void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /** Adds the other map's entries for tracks this one doesn't have. */
    public void mergeFrom(AudioCacheMap other) {
        // On a clash this map's entry wins. The added CacheItem objects are the same instances, so
        // both maps then share them.
        for (Map.Entry<String, CacheItem> item : other.items.entrySet()) {
            if (!items.containsKey(item.getKey())) {
                items.put(item.getKey(), item.getValue());
            }
        }
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            CacheItem value = item.getValue();
            // Each entry becomes an object with four keys; the state is written as its enum name,
            // which fromJson reads back with valueOf.
            json.put(item.getKey(), new JSONObject().put("fileName", value.fileName)
                    .put("playable", value.playable).put("state", value.state.name())
                    .put("progress", value.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // A parsed map starts with no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // A missing key makes the getter throw JSONException. An unknown state name makes
            // valueOf throw IllegalArgumentException.
            item.fileName = value.getString("fileName");
            item.playable = value.getBoolean("playable");
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.progress = value.getInt("progress");
        }
        return map;
    }
}
