package app.player;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.branolia.UsefulMusicPlayer.MainActivity;

/**
 * Static store of song metadata keyed by media ID, kept in key order by the TreeMap.
 */
public class MetadataCache {

    public static TreeMap<String, MediaMetadataCompat> metadata = new TreeMap<>();

    public static void addSong(String mediaId, String title, String artist, String album, String genre,
                               long duration, TimeUnit durationUnit) {
        // The duration is stored in milliseconds; for example 3 minutes becomes 180000.
        metadata.put(mediaId, new MediaMetadataCompat.Builder()
                .c(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .c(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .c(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .b(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.MILLISECONDS.convert(duration, durationUnit))
                .c(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .c(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .a());
    }

    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        // Reads lock on the activity; addSong and reset take no lock.
        synchronized (MainActivity.activity) {
            List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();

            // Items come out in media ID order.
            for (MediaMetadataCompat metadata : metadata.values()) {
                result.add(new MediaBrowserCompat.MediaItem(metadata.b(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }

            return result;
        }
    }

    /**
     * Returns a fresh copy of the stored fields; an unknown ID throws NullPointerException.
     */
    public static MediaMetadataCompat getMetadata(String mediaId) {
        synchronized (MainActivity.activity) {
            MediaMetadataCompat unfilteredMetadata = metadata.get(mediaId);

            return new MediaMetadataCompat.Builder()
                    .c(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                            unfilteredMetadata.c(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .c(MediaMetadataCompat.METADATA_KEY_ALBUM,
                            unfilteredMetadata.c(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .c(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            unfilteredMetadata.c(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .c(MediaMetadataCompat.METADATA_KEY_GENRE,
                            unfilteredMetadata.c(MediaMetadataCompat.METADATA_KEY_GENRE))
                    .c(MediaMetadataCompat.METADATA_KEY_TITLE,
                            unfilteredMetadata.c(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .b(MediaMetadataCompat.METADATA_KEY_DURATION,
                            unfilteredMetadata.a_4.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0))
                    .a();
        }
    }

    /**
     * Swaps in a new map instead of clearing the old one.
     */
    public static void reset() {
        metadata = new TreeMap<>();
    }
}
