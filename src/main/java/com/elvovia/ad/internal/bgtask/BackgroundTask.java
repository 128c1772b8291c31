/*
 * Base for queued work items: each carries a request type and an optional LoadState session,
 * subclasses do the work in execute, and release clears the session's in-progress flag under the
 * session lock.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.LoadState;

public abstract class BackgroundTask {

    public enum RequestType {
        AdBeaconRequest(1),
        VastBeaconRequest(1),
        AdRequest(2),
        OmidJsLibRequest(3),
        MediaUserAttributeRequest(4),
        ErrorBeaconRequest(5);

        /**
         * Values are not unique: AdBeaconRequest and VastBeaconRequest both map to 1.
         */
        public final int value;

        RequestType(int value) {
            this.value = value;
        }
    }

    public final RequestType requestType;
    public final LoadState session;

    public abstract boolean execute() throws Exception;

    public void release() {
        if (this.session != null) {
            // clear the session's in-progress flag
            synchronized (this.session.lock) {
                this.session.inProgress = false;
            }
        }
    }

    public BackgroundTask(RequestType requestType, LoadState session) {
        this.requestType = requestType;
        this.session = session;
    }

}
