/*
 * Marker interfaces with no methods: AudioTrackWrapper implements AudioOutput and AudioDecoder
 * implements AudioOutputListener.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

public interface AudioOutput {

    interface AudioOutputListener {
    }
}
