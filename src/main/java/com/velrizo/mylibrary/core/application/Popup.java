package com.velrizo.mylibrary.core.application;

/**
 * A panel of the reader. It registers itself with the locator under its name.
 */
public abstract class Popup {
	/**
	 * getPopupName runs before the subclass constructor, so it must not depend on subclass fields.
	 * A popup registered later under the same name replaces the earlier one.
	 */
	protected Popup(ServiceLocator locator) {
		locator.popups.put(getPopupName(), this);
	}

	public abstract String getPopupName();

	protected abstract void onShow();

	protected abstract void onHide();

	protected abstract void refresh();
}
