/*
 * Keeps song metadata in a static TreeMap keyed by media ID and serves it to media browsing code.
 * addSong stores one MediaMetadataCompat per ID, replacing any earlier entry for the same ID.
 * getMediaItems turns every entry into a playable MediaItem in media ID string order, and
 * getMetadata returns a fresh copy of one entry's six fields. The two readers synchronize on
 * MainActivity.activity.
 */
package app.player;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class MetadataCache {

    public static TreeMap<String, MediaMetadataCompat> metadata = new TreeMap<>();

    public static void addSong(String mediaId, String title, String artist, String album, String genre,
                               long duration, TimeUnit durationUnit) {
        // Duration is stored in milliseconds; for example, 3 with TimeUnit.MINUTES becomes 180000.
        // TimeUnit.convert truncates, so 1500 microseconds becomes 1.
        metadata.put(mediaId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(duration, durationUnit))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build());
    }

    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        synchronized (MainActivity.activity) {
            List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();

            // The loop variable shadows the static field only inside the loop body, so
            // metadata.values() here still reads the static map.
            for (MediaMetadataCompat metadata : metadata.values()) {
                result.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }

            return result;
        }
    }

    public static MediaMetadataCompat getMetadata(String mediaId) {
        synchronized (MainActivity.activity) {
            // An ID that is not in the map makes get return null, and the first getString below
            // then throws NullPointerException.
            MediaMetadataCompat unfilteredMetadata = metadata.get(mediaId);

            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            unfilteredMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                            unfilteredMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            unfilteredMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                            unfilteredMetadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                            unfilteredMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                            unfilteredMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                    .build();
        }
    }

    public static void reset() {
        // Swaps in a new empty map rather than clearing the old one, so any code still holding the
        // old map keeps its entries.
        metadata = new TreeMap<>();
    }
}
