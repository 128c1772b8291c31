/*
 * Task with no request type whose execute always throws NullPointerException.
 */
package com.elvovia.ad.internal.bgtask;

public class NoopTask extends BackgroundTask {
    protected NoopTask() {
        super(null, null);
    }
    @Override
    public boolean execute() throws Exception {
        throw new NullPointerException();
    }
}
