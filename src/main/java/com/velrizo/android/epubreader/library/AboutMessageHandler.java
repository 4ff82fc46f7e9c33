/*
 * Turns a message code into an alert dialog about the online catalog update check, built on the
 * owning AboutActivity. Each of the four handled codes picks a localized message and the listener
 * for its button, and only the update case also reads the activity's infoLines array.
 */
package com.velrizo.android.epubreader.library;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.velrizo.mylibrary.core.resources.Localizer;

class AboutMessageHandler extends Handler {

    final AboutActivity activity;

    AboutMessageHandler(AboutActivity a) {
        activity = a;
    }

    @Override
    public void handleMessage(Message msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String info;
        // A code outside these four cases sets no message or button before the dialog is shown
        // below.
        switch(msg.what) {
            case 259:
            	builder.setMessage(Localizer.resource("onlineCatalogMessage")
            			.getResource("noUpdate").getValue());
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
                	.getResource("ok").getValue(), new CloseDialogListener(this));
                break;
            case 260:
                // infoLines needs at least two entries, because index 1 is the argument for the
                // hasUpdate format string.
                info = String.format(Localizer.resource("onlineCatalogMessage")
                    .getResource("hasUpdate").getValue(), activity.infoLines[1]);
                // Entries from index 3 on follow one newline with no separator between them, and
                // index 2 is never shown. Example: {a, "2.1", b, "Fix X", "Fix Y"} gives the
                // formatted text, a newline, then "Fix XFix Y".
                if (activity.infoLines.length > 3) {
					info += "\n";
					for (int i = 3; i < activity.infoLines.length; i++) {
						info += activity.infoLines[i];
					}
				}
                builder.setMessage(info);
                // This is the only case with two buttons: yes goes to FeedbackClickListener and no
                // goes to ClosePromptListener.
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
                	.getResource("yes").getValue(), new FeedbackClickListener(this));
                builder.setNegativeButton(Localizer.resource("dialog").getResource("button")
                		.getResource("no").getValue(), new ClosePromptListener(this));
                break;
            case 257:
                builder.setMessage(Localizer.resource("onlineCatalogMessage")
                	.getResource("connectionError").getValue());
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
                		.getResource("ok").getValue(), new AboutDialogListener(this));
                break;
            case 258:
                builder.setMessage(Localizer.resource("onlineCatalogMessage")
                	.getResource("contentParseError").getValue());
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
                	.getResource("ok").getValue(), new DismissListener(this));
                break;
        }

        builder.show();
        super.handleMessage(msg);
    }

}
