/*
 * Asks the update service whether a newer version exists, sending the current version and client
 * name as query parameters, and reports the result to the About screen. The reply is split into
 * the activity's infoLines, and a status code is posted to its updateHandler. An exception is
 * printed and no message is sent.
 */
package com.velrizo.android.epubreader.library;

import android.os.Message;

import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.mylibrary.core.application.AppInfo;

class CheckUpdateTask implements Runnable {
    CheckUpdateTask(AboutActivity aboutActivity) {
        activity = aboutActivity;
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
                // infoLines is stored on the activity before the message is sent, so the handler
                // and dialog listeners can read fields 1 and 2.
                activity.infoLines = response.split(";");
                // Codes: 257 for an empty reply, 258 for fewer than three fields, 259 for status
                // "0" and 260 for status "1". Any other status leaves what at 0.
                if(activity.infoLines.length < 3)
                    message.what = 258;
                else if(activity.infoLines[0].equals("0"))
                    message.what = 259;
                else if(activity.infoLines[0].equals("1"))
                    message.what = 260;
            } else {
                message.what = 257;
            }
            activity.updateHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final AboutActivity activity;
}
