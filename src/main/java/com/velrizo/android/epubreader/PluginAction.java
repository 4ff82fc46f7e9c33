/*
 * Starts whatever activity handles the plugin RUN action for the URI given at construction. If
 * none exists, ActivityNotFoundException is caught and nothing happens.
 */
package com.velrizo.android.epubreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velrizo.epubreader.gesture.BookState;

class PluginAction extends ReaderAction {
	private final Uri pluginUri;

	PluginAction(epubReader reader,BookState bookState, Uri pluginUri) {
		super(reader, bookState);

		this.pluginUri = pluginUri;
	}

	@Override
	public void perform() {
		try {
			reader.startActivity(new Intent("android.epubreader.action.plugin.RUN", pluginUri));
		} catch (ActivityNotFoundException e) {
		}
	}
}
