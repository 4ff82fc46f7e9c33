/*
 * Feeds a ListView with bookmark rows and handles taps and long-press menus on them. The
 * constructor registers the adapter with the list as its adapter, its click listener and its
 * context-menu listener, so the caller only has to construct it. When hasNewItem is set, row 0 is
 * an extra "new bookmark" entry and each bookmark moves down one row. getBookmarkAt undoes that
 * shift and returns null for the extra row, and getView, onCreateContextMenu and onItemClick each
 * treat null as that add entry.
 */
package com.velrizo.android.epubreader;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.mylibrary.core.resources.Localizer;

import java.util.List;

final class BookmarksAdapter extends BaseAdapter implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	private final List bookmarks;
	private final boolean hasNewItem;
	final BookmarksActivity activity;

	BookmarksAdapter(BookmarksActivity activity, ListView listView,	List bookmarks, boolean hasNewItem) {
		this.activity = activity;
		this.bookmarks = bookmarks;
		this.hasNewItem = hasNewItem;
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	/**
	 * Maps a list row to a bookmark. With the new-item row, row 3 reads bookmarks.get(2) and row 0
	 * becomes -1, which gives null. Without it, row 0 reads element 0.
	 */
	public final Bookmark getBookmarkAt(int position) {
		if (this.hasNewItem) {
			--position;
		}

		return position >= 0 ? (Bookmark)this.bookmarks.get(position) : null;
	}

	public final boolean areAllItemsEnabled() {
		return true;
	}

	public final int getCount() {
		// The extra row is counted only when the new-item entry is present.
		return this.hasNewItem?this.bookmarks.size() + 1:this.bookmarks.size();
	}

	public Object getItem(int position) {
		return this.getBookmarkAt(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.bookmark_item, parent, false);
		}

		ImageView iconView = (ImageView)convertView.findViewById(R.id.bookmark_item_icon);
		TextView textView = (TextView)convertView.findViewById(R.id.bookmark_item_text);
		TextView bookTitleView = (TextView)convertView.findViewById(R.id.bookmark_item_booktitle);
		// Recycled rows keep the visibility of their last use, so each branch sets both the icon
		// and the book title line explicitly.
		Bookmark bookmark = this.getBookmarkAt(position);
		if (bookmark == null) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.ic_list_plus);
			textView.setText(
					Localizer.resource("bookmarksView")
							.getResource("new")
							.getValue()
					);
			bookTitleView.setVisibility(View.GONE);
		} else {
			iconView.setVisibility(View.GONE);
			textView.setText(bookmark.getText());
			// The book title line is shown only when the list has no new-item row.
			if (this.hasNewItem) {
				bookTitleView.setVisibility(View.GONE);
			} else {
				bookTitleView.setVisibility(View.VISIBLE);
				bookTitleView.setText(bookmark.getBookTitle());
			}
		}

		return convertView;
	}

	public final boolean isEnabled(int position) {
		return true;
	}

	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo)contextMenuInfo).position;
		// Only real bookmarks get a menu; long-pressing the new-item row adds nothing.
		if (this.getBookmarkAt(position) != null) {
			contextMenu.setHeaderTitle(this.getBookmarkAt(position).getText());
			Localizer resource = Localizer.resource("bookmarksView");
			// Item ids 0 and 2 identify the open and delete choices.
			contextMenu.add(0, 0, 0,
			resource.getResource("open").getValue());
			contextMenu.add(0, 2, 0,
			resource.getResource("delete").getValue());
		}
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// A tap on the null row asks the activity to add a bookmark; any other row jumps to its
		// bookmark.
		Bookmark bookmark = this.getBookmarkAt(position);
		if (bookmark != null) {
			activity.gotoBookmark(bookmark);
		} else {
			activity.addBookmark();
		}
	}

}
