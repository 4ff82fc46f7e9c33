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
                String s1 = String.format(Localizer.forSection("onlineCatalogMessage").child("hasUpdate").text(), activity.tabNames[1]);
                if(activity.tabNames.length > 3) {
                    s1 = s1 + "\n";
                    for(int j = 3; j < activity.tabNames.length; j++)
                        s1 = s1 + activity.tabNames[j];

                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(s1);
                builder.setPositiveButton(Localizer.forSection("dialog").child("button").child("yes").text(), new FeedbackOnUpdateListener(this));
                builder.setNegativeButton(Localizer.forSection("dialog").child("button").child("no").text(), new CancelReportListener(this));
                builder.show();
                break;
            }
        }
        super.handleMessage(msg);
    }

    final LibraryTabActivity activity;
}
