/*
 * Opens the online catalog page behind one of the book's link buttons. The button's view id is
 * used as an index into the entry's parallel extras (titles) and values (links) vectors.
 */
package com.velrizo.android.epubreader.library;

import android.content.Intent;
import android.view.View;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.onlinecatalog.OnlineCatalogActivity;

class CatalogClickListener implements View.OnClickListener {

    final MyBookInfoActivity activity;

    CatalogClickListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // Ids come from addLinkButtons, which sets each button's id to its entry index. Example:
        // id 2 opens extras[2] as the title and values[2] resolved against baseUrl.
        if (id < activity.bookInfo.values.size()) {
            String title = (String) activity.bookInfo.extras.elementAt(id);
            String link = (String) activity.bookInfo.values.elementAt(id);
            String url = ReaderFileUtils.resolveUrl(activity.baseUrl, link);

            Intent intent = new Intent();
            intent.putExtra("catalogTitle", title);
            intent.putExtra("catalogUrl", url);
            intent.setClass(activity, OnlineCatalogActivity.class);
            activity.startActivity(intent);
        }
    }

}
