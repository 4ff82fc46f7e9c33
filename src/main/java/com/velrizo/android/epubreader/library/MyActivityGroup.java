/*
 * Shows the online catalog inside this group: it starts OnlineCatalogActivity through the local
 * activity manager and puts that activity's window view into its own layout, sized to fill it.
 */
package com.velrizo.android.epubreader.library;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.velrizo.epubreader.R;
import com.velrizo.onlinecatalog.OnlineCatalogActivity;

public class MyActivityGroup extends ActivityGroup {
	
	private LinearLayout contentLayout;
	
	
    /**
     * Uses the enclosing activity as the intent's context when this group is embedded, and
     * otherwise the group itself.
     */
    private Context getParentOrSelf() {
        return getParent() != null ? getParent() : this;
    }
    
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);		
		setContentView(R.layout.myactivitygroup);
		
	    contentLayout = (LinearLayout) findViewById(R.id.myactivitygroup_view);
	    // Clears whatever the layout file put there, so only the catalog view is shown.
	    contentLayout.removeAllViews();
	    final Intent intent = new Intent(getParentOrSelf(), OnlineCatalogActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    final Window window = getLocalActivityManager().startActivity(
	    		"OnlineCatalogActivity",
	                 intent);
	    final View view = window.getDecorView();
	    contentLayout.addView(view); 
	    
	    // addView gave the view LinearLayout parameters, which this cast relies on; they are then
	    // widened to fill the layout.
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
	    layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
	    layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
	    view.setLayoutParams(layoutParams);

	}
}
