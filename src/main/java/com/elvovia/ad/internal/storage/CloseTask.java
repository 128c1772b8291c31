/*
 * Runnable that closes its FileReader on whichever thread runs it.
 */
package com.elvovia.ad.internal.storage;

public class CloseTask implements Runnable {

    public final FileReader owner;

    @Override
    public void run() {
        owner.close();
    }

    public CloseTask(FileReader owner) {
        this.owner = owner;
    }

}
