/*
 * Runnable posted by SplashActivity that starts the library tab screen and then finishes the
 * splash, so back navigation does not return to it.
 */
package com.velrizo.android.epubreader.library;

import android.content.Intent;

class SplashNavigator implements Runnable {

    final SplashActivity activity;

    SplashNavigator(SplashActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        Intent myIntent = new Intent(activity, LibraryTabActivity.class);
        activity.startActivity(myIntent);
        activity.finish();
    }

}
