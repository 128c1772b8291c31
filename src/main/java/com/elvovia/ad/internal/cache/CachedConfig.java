/*
 * Value with final fields pairing a media config with the ConfigSource it came from and a creation
 * timestamp; CacheState swaps whole instances instead of changing fields.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.ConfigSource;
import com.elvovia.ad.internal.media_config.MediaConfig;

public class CachedConfig {
    public final ConfigSource source;
    public final MediaConfig mediaConfig;
    public final long createdAt;

    public CachedConfig(final ConfigSource source,
                        final MediaConfig mediaConfig,
                        long createdAt) {
        this.source = source;
        this.mediaConfig = mediaConfig;
        this.createdAt = createdAt;
    }
}
