/*
 * On API level 14 and above, asks the widget's targetView through reflection whether it is
 * hardware accelerated, and if it is, gives it a software layer and sets
 * widget.softwareLayerEnabled.
 */
package com.velrizo.mylibrary.ui.android.view;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public class HardwareLayerTask implements Runnable {
    final MyAndroidWidget widget;

    public HardwareLayerTask(MyAndroidWidget v) {
		this.widget = v;
	}
	@Override
	public void run() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Methods are looked up by name. Any lookup or invocation failure is caught and
                // printed, leaving the flag unchanged.
                Method isHardwareAccelerated = widget.targetView.getClass().getMethod(
                    "isHardwareAccelerated");
                Object result = isHardwareAccelerated.invoke(widget.targetView);
                if (result != null && result instanceof Boolean) {
                    boolean hardware = (Boolean)result;

                    if (hardware) {
                        // layer type 1: software
                        Method setLayerTypeMethod = widget.targetView.getClass().getMethod(
                            "setLayerType", int.class, Paint.class);
                        setLayerTypeMethod.invoke(widget.targetView, View.LAYER_TYPE_SOFTWARE, null);
                        widget.softwareLayerEnabled = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }    }
}
