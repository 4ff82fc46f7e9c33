/*
 * Asks the update service for a newer version on behalf of the library tabs. It stores the split
 * reply in the activity's infoLines and posts a status code to its handler. An exception is
 * printed and no message is sent.
 */
package com.velrizo.android.epubreader.library;

import android.os.Message;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.mylibrary.core.application.AppInfo;

class TabLoaderTask implements Runnable {
    TabLoaderTask(LibraryTabActivity libraryTabActivity) {
        activity = libraryTabActivity;
    }

    @Override
    public void run()
    {
        try
        {
            Message message;
            String response;
            message = new Message();
            response = ReaderFileUtils.fetchText(EpubReaderConstants.updateUrl + "?t=c&current_version=" + AppInfo.getInstance().getVersion() + "&client_name=" + EpubReaderConstants.appDirName);
            // response fields are separated by ';', the first one being the status
            if(!response.equals("")) {
                activity.infoLines = response.split(";");
                // Codes: 513 for an empty reply, 514 for fewer than three fields, 515 for status
                // "0" and 516 for status "1". Only 516 opens the update dialog in
                // LibraryTabHandler. Any other status leaves what at 0.
                if(activity.infoLines.length < 3)
                    message.what = 514;
                else if(activity.infoLines[0].equals("0"))
                    message.what = 515;
                else if(activity.infoLines[0].equals("1"))
                    message.what = 516;
            } else {
                message.what = 513;
            }
            activity.handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final LibraryTabActivity activity;
}
