/*
 * Handles messages from TabLoaderTask for the library tabs. It reacts only to code 516, the
 * "update available" status, by building a yes/no dialog. Yes goes to FeedbackOnUpdateListener and
 * no goes to CancelReportListener. All messages, including 516, are then passed to the base
 * Handler.
 */
package com.velrizo.android.epubreader.library;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.velrizo.mylibrary.core.resources.Localizer;

class LibraryTabHandler extends Handler {
    LibraryTabHandler(LibraryTabActivity libraryTabActivity) {
        activity = libraryTabActivity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 516: {
                // The localized "hasUpdate" text is formatted with infoLines[1] as its argument.
                String info = String.format(Localizer.resource("onlineCatalogMessage").getResource("hasUpdate").getValue(), activity.infoLines[1]);
                // Fields from index 3 on are appended after a newline with no separator between
                // them. For example, with five fields the message becomes text + "\n" + field3 +
                // field4.
                if(activity.infoLines.length > 3) {
                    info = info + "\n";
                    for(int j = 3; j < activity.infoLines.length; j++)
                        info = info + activity.infoLines[j];

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(info);
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("yes").getValue(), new FeedbackOnUpdateListener(this));
                builder.setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("no").getValue(), new CancelReportListener(this));
                builder.show();
                break;
            }
        }
        // Other codes, 513 to 515, fall through to the default Handler behavior.
        super.handleMessage(msg);
    }

    final LibraryTabActivity activity;
}
