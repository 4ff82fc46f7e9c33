/*
 * Shows a splash screen with a localized description, then after two seconds hands off to the
 * library screen through SplashNavigator. The delayed task is posted on a handler owned by the
 * activity and removed in onDestroy.
 */
package com.velrizo.android.epubreader.library;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;

public class SplashActivity extends Activity {

    //Duration of wait
    private final int splashDelay = 2000;

    /**
     * Created with the activity on the main thread, so the posted navigator runs on that thread.
     */
    private final Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Must come before setContentView, because Android rejects window feature requests after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        TextView descript=(TextView) this.findViewById(R.id.copy_right);
        descript.setText(Localizer.resource("about")
                .getResource("Descript").getValue());
        // The navigator is dropped if the user leaves the splash screen before then.
        handler.postDelayed(new SplashNavigator(this), splashDelay);

    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // navigator.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
        

  
}
