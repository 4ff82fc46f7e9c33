package com.velrizo.android.epubreader;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * The Back menu of the reader; the rows come from the intent (see CancelAdapter).
 */
public class CancelActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CancelAdapter adapter = new CancelAdapter(this, getIntent());
		setListAdapter(adapter);
		// One adapter both supplies the rows and handles their clicks.
		getListView().setOnItemClickListener(adapter);
	}
}
