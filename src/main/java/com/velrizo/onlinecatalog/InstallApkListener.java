/*
 * Dialog button listener that hands the file at apkPath to the system in an ACTION_VIEW intent
 * with the Android package-archive MIME type. The system then offers to install that file.
 */
package com.velrizo.onlinecatalog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class InstallApkListener implements DialogInterface.OnClickListener{
	final WebBrowserActivity activity;
    private final String apkPath;
    
    InstallApkListener(WebBrowserActivity a, String apkPath) {
    	this.activity=a;
        this.apkPath = apkPath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        activity.startActivity(intent);
        
    }

}
