/*
 * Runnable that starts a prepared intent through the reader reached from the host's owner. A
 * missing target activity is logged, not thrown.
 */
package com.velrizo.android.epubreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;

class StartActivityRunnable implements Runnable {
    final ReaderHost outer;
    private final Intent intent;

    StartActivityRunnable(ReaderHost r,Intent i) {
        this.outer=r;
        intent = i;
    }

    @Override
    public void run() {
        try {
            outer.owner.reader.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
    }
}
