/*
 * Sends the widget's pressed coordinates as a single tap to the current view from ServiceLocator,
 * then clears pendingPress and pendingShortClick.
 */
package com.velrizo.mylibrary.ui.android.view;

import com.velrizo.mylibrary.core.application.ServiceLocator;

class PageTurnFinisher implements Runnable {
        final MyAndroidWidget widget;
        
        PageTurnFinisher(MyAndroidWidget v) {
			this.widget = v;
		}
		@Override
		public void run() {
			ServiceLocator.getInstance().getCurrentView().onFingerSingleTap(widget.pressedX, widget.pressedY);
			widget.pendingPress = false;
    		widget.pendingShortClick = null;
		}
    }
