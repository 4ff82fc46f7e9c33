package com.velrizo.android.epubreader.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sent by the reader when it comes to the front; closes the library screen.
 */
public class KillerCallback extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LibraryTabActivity activity = LibraryTabActivity.instance;
        // With no instance set, the broadcast does nothing.
        if (activity != null) {
            activity.finish();
        }
    }
}
