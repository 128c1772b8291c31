/*
 * Callback that CacheState invokes with the new MediaConfig after an update replaces it.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.media_config.MediaConfig;

public interface MediaConfigListener {
    void onChanged(MediaConfig mediaConfig);
}
