package com.velrizo.mylibrary.core.application;

import android.os.Handler;
import android.os.Looper;

import com.velrizo.epubreader.gesture.TouchAction;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.ui.android.view.MyAndroidWidget;

import java.util.HashMap;

/**
 * The running reader: its actions by id, its popups by name, the text view and the widget that
 * shows it, and the timers. The newest instance is the one getInstance returns.
 */
public abstract class ServiceLocator {
	/**
	 * The most recently constructed locator. It is null until one exists.
	 */
	private static ServiceLocator ourInstance;

	/**
	 * Package-private so that Popup can register itself.
	 */
	final HashMap popups = new HashMap();
	private final HashMap actions = new HashMap();
	private final HashMap timerTasks = new HashMap();
	/**
	 * Bound to the main looper, so timer tasks always run on the main thread, whichever thread
	 * added them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Popup activePopup;
	private BaseTextView currentView;
	private MyAndroidWidget viewWidget;

	public static ServiceLocator getInstance() {
		return ourInstance;
	}

	protected ServiceLocator() {
		ourInstance = this;
	}

	/**
	 * Opens another book in the running reader; null does nothing.
	 */
	public abstract void openBook(MediaSource book);

	public BaseTextView getCurrentView() {
		return currentView;
	}

	public void setCurrentView(BaseTextView view) {
		currentView = view;
	}

	public MyAndroidWidget getViewWidget() {
		return viewWidget;
	}

	public void setViewWidget(MyAndroidWidget widget) {
		viewWidget = widget;
	}

	public void addAction(String id, TouchAction action) {
		actions.put(id, action);
	}

	public void removeAction(String id) {
		actions.remove(id);
	}

	/**
	 * An unknown id counts as disabled.
	 */
	public boolean isActionEnabled(String id) {
		final TouchAction action = (TouchAction) actions.get(id);
		return action != null && action.isEnabled();
	}

	/**
	 * Does nothing for an unknown or disabled id.
	 */
	public void runAction(String id) {
		if (isActionEnabled(id)) {
			((TouchAction) actions.get(id)).run();
		}
	}

	public void runActionAt(String id, int x, int y) {
		if (isActionEnabled(id)) {
			((TouchAction) actions.get(id)).runWithCoordinates(x, y);
		}
	}

	public Popup getPopupById(String name) {
		return (Popup) popups.get(name);
	}

	public Popup getActivePopup() {
		return activePopup;
	}

	/**
	 * An unknown name is ignored and leaves the active popup unchanged. Showing the active popup
	 * again calls onShow again without an onHide first.
	 */
	public void showPopup(String name) {
		final Popup popup = getPopupById(name);
		if (popup == null) {
			return;
		}
		if (activePopup != null && activePopup != popup) {
			activePopup.onHide();
		}
		activePopup = popup;
		popup.onShow();
	}

	/**
	 * Calling this with no active popup does nothing.
	 */
	public void hideActivePopup() {
		if (activePopup != null) {
			activePopup.onHide();
			activePopup = null;
		}
	}

	/**
	 * Called after each page drawing, so the shown popup follows the page.
	 */
	public void onRepaintFinished() {
		// Only the shown popup is refreshed; the hidden ones are not.
		if (activePopup != null) {
			activePopup.refresh();
		}
	}

	/**
	 * Runs the task on the main thread every periodMs milliseconds until it is removed.
	 */
	public void addTimerTask(Runnable task, long periodMs) {
		// Tasks are keyed by the task itself. Removing first means a task never has two runners,
		// and adding it again restarts the period.
		removeTimerTask(task);
		final TimerTaskRunner runner = new TimerTaskRunner(handler, task, periodMs);
		timerTasks.put(task, runner);
		// The first run comes after one full period, not immediately.
		handler.postDelayed(runner, periodMs);
	}

	public void removeTimerTask(Runnable task) {
		// Removing a task that was never added does nothing.
		final Runnable runner = (Runnable) timerTasks.remove(task);
		if (runner != null) {
			handler.removeCallbacks(runner);
		}
	}
}
