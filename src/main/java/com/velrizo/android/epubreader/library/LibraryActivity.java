/*
 * Shows the local library as a tree, one level of a node's children at a time, and walks it on
 * taps and the back key. The library is built or searched on a background thread, and each stage
 * is posted to the UI thread as a LibraryEvent. From creation to destruction the screen also
 * listens for finished downloads: a book rebuilds the library, and a downloaded .apk asks whether
 * to install it.
 */
package com.velrizo.android.epubreader.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.network.BookDownloadListener;
import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.epubreader.library.LibraryEvent;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.library.RootNode;
import com.velrizo.epubreader.library.TreeNode;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;

/**
 * Tab "0": the local library, one tree level at a time; a book opens in the reader.
 */
public class LibraryActivity extends ListActivity implements BookDownloadListener {

    final Library library = Library.getInstance();
    private LibraryTreeAdapter adapter;
    private TreeNode currentNode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Opens the books database only when no catalog store exists yet.
        if (CatalogStore.getInstance() == null) {
            new LibraryDatabaseHelper(this, "LIBRARY");
        }
        adapter = new LibraryTreeAdapter(this);
        currentNode = library.getRootNode();
        DownloadListenerRegistry.getInstance().addListener(this);
        // A search launch skips the plain build; onNewIntent builds the library itself when
        // needed.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            onNewIntent(getIntent());
        } else {
            build();
        }
    }

    private void post(LibraryEvent event) {
        // LibraryStatusUpdater runs on the UI thread, since the posts come from background
        // threads.
        runOnUiThread(new LibraryStatusUpdater(this, event));
    }

    private void build() {
        new Thread(new Runnable() {
            public void run() {
                post(LibraryEvent.StatusChanged);
                library.build();
                post(LibraryEvent.Updated);
                post(LibraryEvent.StatusChanged);
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String pattern = intent.getStringExtra(SearchManager.QUERY);
            LibraryTabActivity.searchPatternKey.setValue(pattern);
            new Thread(new Runnable() {
                public void run() {
                    // A generation of 0 is taken as not yet built, so the search waits for a build
                    // first.
                    if (library.getGeneration() == 0) {
                        library.build();
                    }
                    post(library.search(pattern) ? LibraryEvent.Found : LibraryEvent.NotFound);
                }
            }).start();
        }
    }

    LibraryTreeAdapter getTreeAdapter() {
        return adapter;
    }

    TreeNode getCurrentNode() {
        return currentNode;
    }

    void onBookFound() {
        currentNode = library.getFoundNode();
        adapter.setNodes(currentNode.getChildren());
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        TreeNode node = adapter.getNodeAt(position);
        ReadProgress book = node.getReadProgress();
        if (book != null) {
            startActivity(new Intent(getApplicationContext(), epubReader.class).setAction(Intent.ACTION_VIEW)
                    .putExtra("BookPath", book.file.getPath()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            // A non-book row is a tree node: it becomes the current level, and its children become
            // the rows.
            currentNode = node;
            if (node instanceof RootNode) {
                // Choosing one of the roots also stores its key as the sort type, whose default is
                // byTitle.
                new PreferenceKey("Library", "LibrarySortType", "byTitle").setValue(((RootNode) node).key);
            }
            adapter.setNodes(node.getChildren());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back at a node with a parent goes up one level and consumes the key, after passing the
        // node being left to the tree state's selectNode. At the top the key falls through to the
        // default handling, which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentNode.parent != null) {
            adapter.getTreeState().selectNode(currentNode);
            currentNode = currentNode.parent;
            adapter.setNodes(currentNode.getChildren());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    static void removeBook(LibraryActivity activity, ReadProgress book, int position) {
        Library.getInstance().removeBook(book);
        activity.getTreeAdapter().setNodes(activity.getCurrentNode().getChildren());
        // Keeps the removed row's place, clamped to the new last row: removing row 4 of 5 leaves 4
        // rows and selects row 3.
        activity.getListView().setSelection(Math.min(position, activity.getTreeAdapter().getCount() - 1));
    }

    public void onBookDownloaded(String downloadUrl, String localPath) {
        // Any path containing .apk, in any case, counts as an update; e.g. /x/Reader.APK asks to
        // install, while a book path triggers a rebuild so the new file appears.
        if (localPath.toLowerCase().indexOf(".apk") != -1) {
            new AlertDialog.Builder(this)
                    .setMessage(Localizer.resource("onlineCatalogMessage").getResource("confirmUpdate").getValue())
                    .setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("yes").getValue(),
                            new InstallApkClickListener(this, localPath))
                    .setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("no").getValue(),
                            new CancelUpdateListener(this))
                    .show();
        } else {
            build();
        }
    }

    /** A book's information was edited: the rows show the saved records. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one BookOperationsListener uses for its info screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            build();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the registry no longer calls into a destroyed screen.
        DownloadListenerRegistry.getInstance().removeListener(this);
        super.onDestroy();
    }
}
