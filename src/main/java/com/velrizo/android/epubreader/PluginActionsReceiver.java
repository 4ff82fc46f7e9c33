/*
 * Collects plugin actions returned by an ordered broadcast and registers them with the shared book
 * session under generated ids. The actions arrive in the "actions" list of the result extras and
 * are appended to reader.pluginActions. The session's action table is then rebuilt so that entry n
 * of that list answers to id "___" plus n. That list is shared with the reader, so all of the work
 * holds its monitor.
 */
package com.velrizo.android.epubreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrizo.android.epubreader.api.PluginApi;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;

import java.util.ArrayList;
import java.util.Iterator;

class PluginActionsReceiver extends BroadcastReceiver {

    final epubReader reader;

    PluginActionsReceiver(epubReader reader) {
        super();
        this.reader = reader;
    }

    public void onReceive(Context context, Intent intent) {
        // getResultExtras(true) creates an empty bundle when none was set, so bundle is never
        // null. A missing list just ends the call.
        Bundle bundle = getResultExtras(true);
        ArrayList actionsList = bundle.getParcelableArrayList("actions");
        if (actionsList != null) {
            BookState booksession;
            // Runs under the pluginActions lock. Old ids ___0 to ___(n-1) are removed by count
            // before new entries are appended, then every entry is registered again with a fresh
            // index.
            synchronized (reader.pluginActions) {
                booksession = (BookState) ServiceLocator.getInstance();
                int i = 0;
                // The size read here is from before addAll, so it matches the ids the previous
                // pass registered.
                for (i = 0; i < reader.pluginActions.size(); i++) {
                    booksession.removeAction("___" + i);
                }
                reader.pluginActions.addAll(actionsList);
                i = 0;
                for (Iterator iterator = reader.pluginActions.iterator(); iterator.hasNext();) {
                    PluginApi.ActionInfo actioninfo = (PluginApi.ActionInfo) iterator.next();
                    // The session id only reflects list position, while the PluginAction itself is
                    // bound to the plugin's own id from the ActionInfo.
                    booksession.addAction("___" + i,
                            new PluginAction(reader, booksession, actioninfo.getId()));
                    i++;
                }

            }
        }
    }
}
