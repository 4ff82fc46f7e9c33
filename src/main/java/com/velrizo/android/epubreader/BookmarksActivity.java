/*
 * Shows two bookmark lists built by BookmarksAdapter: the open book's visible bookmarks, with an
 * add row when a book is open, and below them the visible bookmarks of all books. The shared
 * BookState comes from the ServiceLocator singleton. Jumping to a bookmark goes through BookState
 * and closes the screen, while adding or deleting rebuilds both lists so they stay in step.
 */
package com.velrizo.android.epubreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;

import java.util.ArrayList;

/**
 * The open book's bookmarks, with a row that adds one, above the bookmarks of all books.
 */
public class BookmarksActivity extends Activity {
	private BookState bookState;
	private ListView bookList;
	private ListView allList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);
		// The service locator instance must be the BookState, or this cast throws.
		bookState = (BookState) ServiceLocator.getInstance();
		bookList = (ListView) findViewById(R.id.book_bookmarks);
		allList = (ListView) findViewById(R.id.all_bookmarks);
		loadLists();
	}

	private void loadLists() {
		// With no open book, the first list is empty and the last argument drops its add row; the
		// list for -1 fills the all-books view.
		new BookmarksAdapter(this, bookList,
				bookState.model != null ? Bookmark.loadVisible(bookState.model.book.getId()) : new ArrayList(),
				bookState.model != null);
		new BookmarksAdapter(this, allList, Bookmark.loadVisible(-1), false);
	}

	void gotoBookmark(Bookmark bookmark) {
		bookState.gotoBookmark(bookmark);
		finish();
	}

	void addBookmark() {
		// addBookmark builds the bookmark and save stores it before the reload, so the new row
		// appears.
		bookState.addBookmark(20, true).save();
		loadLists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The pressed row's own ListView supplies its adapter, so one handler serves both lists;
		// item 0 opens, item 2 deletes, and other items do nothing.
		Bookmark bookmark = ((BookmarksAdapter) ((ListView) info.targetView.getParent()).getAdapter()).getBookmarkAt(info.position);
		if (item.getItemId() == 0) {
			gotoBookmark(bookmark);
		} else if (item.getItemId() == 2) {
			bookmark.delete();
			loadLists();
		}
		return true;
	}
}
