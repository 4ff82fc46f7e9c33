/*
 * About screen that shows the app version and a localized description, with a button that starts
 * an update check on a new background thread. The task and the message handler are both built with
 * this activity. Pressing back finishes the screen and sets a static flag on LibraryTabActivity.
 */
package com.velrizo.android.epubreader.library;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;

public class AboutActivity extends Activity implements android.view.View.OnClickListener{
	Handler updateHandler = new AboutMessageHandler(this);

	String[] infoLines;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.checkUpdateButton:

			// Each click starts another thread, so repeated clicks run several checks at once.
			new Thread(new CheckUpdateTask(this)).start();

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        ((TextView)findViewById(R.id.app_name_version)).setText(AppInfo.getInstance().getVersion());
        ((TextView)findViewById(R.id.copy_right)).setText(Localizer.resource("about").getResource("Descript").getValue());
        Button button = (Button)findViewById(R.id.checkUpdateButton);
        button.setOnClickListener(this);
        button.setText(Localizer.resource("about").getResource("checkUpdate").getValue());
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
        switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				// Records in a static field that back closed this screen; returning true consumes
				// the key, so the default back handling does not also run.
				LibraryTabActivity.finishedByBack = true;
				result = true;
				break;
			default:
				// All other keys fall through to the default handling.
				result = super.onKeyDown(keyCode, event);
		}
        return result;
	}

}
