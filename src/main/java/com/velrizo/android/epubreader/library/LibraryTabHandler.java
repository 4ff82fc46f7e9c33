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
                String s1 = String.format(Localizer.resource("onlineCatalogMessage").getResource("hasUpdate").getValue(), activity.tabNames[1]);
                if(activity.tabNames.length > 3) {
                    s1 = s1 + "\n";
                    for(int j = 3; j < activity.tabNames.length; j++)
                        s1 = s1 + activity.tabNames[j];

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(s1);
                builder.setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("yes").getValue(), new FeedbackOnUpdateListener(this));
                builder.setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("no").getValue(), new CancelReportListener(this));
                builder.show();
                break;
            }
        }
        super.handleMessage(msg);
    }

    final LibraryTabActivity activity;
}
