package com.velrizo.mylibrary.ui.android.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.velrizo.android.epubreader.crash.FixBooksDirectoryActivity;
import com.velrizo.epubreader.StoragePaths;

import java.io.File;

/**
 * Ends the process on an uncaught exception. When the books directory cannot be written, the
 * screen that offers to fix it is started first.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Activity activity;

	public CrashHandler(Activity activity) {
		this.activity = activity;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		exception.printStackTrace();
		final File directory = new File(StoragePaths.getBooksDirectory().getValue());
		// A missing or unwritable books directory leads to the fix screen before the process ends.
		if (!directory.isDirectory() || !directory.canWrite()) {
			final Intent intent = new Intent(activity, FixBooksDirectoryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		activity.finish();
		// The process is always killed; no earlier default handler is called.
		Process.killProcess(Process.myPid());
	}
}
