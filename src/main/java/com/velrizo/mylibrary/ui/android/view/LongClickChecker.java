/*
 * Performs the widget's long click and sets longClickPerformed only when performLongClick returns
 * true.
 */
package com.velrizo.mylibrary.ui.android.view;

class LongClickChecker implements Runnable {
		final MyAndroidWidget widget;
		LongClickChecker(MyAndroidWidget v) {
			this.widget = v;
		}
		@Override
		public void run() {
			if( widget.performLongClick() ) {
				widget.longClickPerformed = true;
			}            
		}
    }
