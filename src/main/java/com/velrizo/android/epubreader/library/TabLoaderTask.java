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
            response = ReaderFileUtils.fetchText((new StringBuilder(String.valueOf(EpubReaderConstants.updateUrl))).append("?t=c&current_version=").append(AppInfo.getInstance().getVersion()).append("&client_name=").append(EpubReaderConstants.appDirName).toString());
            // response fields are separated by ';', the first one being the status
            if(!response.equals("")) {
                activity.tabNames = response.split(";");
                if(activity.tabNames.length < 3)
                    message.what = 514;
                else if(activity.tabNames[0].equals("0"))
                    message.what = 515;
                else if(activity.tabNames[0].equals("1"))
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
