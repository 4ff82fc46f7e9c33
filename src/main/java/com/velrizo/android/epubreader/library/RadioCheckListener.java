/*
 * Switches the tab host when a radio button in the bottom bar is checked. The four radio IDs map
 * to tabs 0 to 3 in order.
 */
package com.velrizo.android.epubreader.library;

import android.widget.RadioGroup;

import com.velrizo.epubreader.R;

class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    RadioCheckListener(LibraryTabActivity libraryTabActivity) {
        activity = libraryTabActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch(checkedId)
        {
            // An unrecognized ID returns without changing the current tab.
            default:
                return;

            case R.id.first:
                activity.tabHost.setCurrentTab(0);
                break;

            case R.id.second:
                activity.tabHost.setCurrentTab(1);
                break;

            case R.id.third:
                activity.tabHost.setCurrentTab(2);
                break;

            case R.id.fourth:
                activity.tabHost.setCurrentTab(3);
                break;
        }
    }

    final LibraryTabActivity activity;
}
