/*
 * Hands a downloaded APK to the system installer. On click it fires a VIEW intent for the file at
 * the stored path, with the Android package-archive MIME type.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class InstallApkClickListener implements DialogInterface.OnClickListener {
    InstallApkClickListener(LibraryActivity libraryActivity, String apkPath) {
        activity = libraryActivity;
        path = apkPath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    final LibraryActivity activity;
    private final String path;
}
