/*
 * Builds a list from flat intent extras: listSize gives the row count, and "title" or "summary"
 * plus the row index give each row's text. Tapping a row sets the activity result to the row id
 * plus one and finishes the activity. epubReader's handler for request 2 subtracts one again to
 * recover the index.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrizo.epubreader.R;

class CancelAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	final CancelActivity activity;
	private final Intent intent;

	CancelAdapter(CancelActivity cancelActivity,	Intent intent) {
		this.activity = cancelActivity;
		this.intent = intent;
	}

	public final Integer getPositionValue(int position) {
		return position;
	}

	public final int getCount() {
		// Without a listSize extra the list has zero rows.
		return this.intent.getIntExtra("listSize", 0);
	}

	public Object getItem(int position) {
		return this.getPositionValue(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.cancel_item, parent, false);
		}

		TextView mainView = (TextView)convertView.findViewById(R.id.cancel_item_title);
		TextView summaryView = (TextView)convertView.findViewById(R.id.cancel_item_summary);
		// Example: row 2 reads the extras "title2" and "summary2".
		String title = this.intent.getStringExtra("title" + position);
		String summary = this.intent.getStringExtra("summary" + position);
		mainView.setText(title);
		// Without a summary the title fills the row.
		if (summary != null) {
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(summary);
			mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			summaryView.setVisibility(View.GONE);
			mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		return convertView;
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Row 0 gives result 1, which keeps every choice distinct from Activity.RESULT_CANCELED
		// (0), the result a back press leaves.
		this.activity.setResult((int)id + 1);
		this.activity.finish();
	}
}
