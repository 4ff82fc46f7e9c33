/*
 * Tree list adapter for the table of contents: each row shows the entry's icon and text, and the
 * activity's current chapter is highlighted. A click goes first to TreeAdapter's group toggle.
 * When that toggle reports false, the entry is opened through TocActivity.openEntry.
 */
package com.velrizo.android.epubreader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.tree.ItemClickEvent;

class TocAdapter extends TreeAdapter {
	final TocActivity activity;

	TocAdapter(TocActivity activity, TocEntry root) {
		super(activity.getListView(), root);
		this.activity = activity;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and the background is set on every call so a reused row loses
		// an old highlight.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_item, parent, false);
		}
		TocEntry entry = (TocEntry) getNode(position);
		setupIcon((ImageView) convertView.findViewById(R.id.toc_item_icon), entry);
		((TextView) convertView.findViewById(R.id.toc_item_text)).setText(entry.getText());
		convertView.setBackgroundColor(entry == activity.current ? 0x4082B4FF : 0);
		return convertView;
	}

	@Override
	protected boolean toggleGroup(ItemClickEvent node) {
		if (!super.toggleGroup(node)) {
			activity.openEntry((TocEntry) node);
		}
		return true;
	}
}
