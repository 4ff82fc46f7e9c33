/*
 * Tree list adapter for one catalog screen. A tap on a row goes through toggleGroup: a sub-catalog
 * opens a new catalog activity, a web page opens the browser activity, a book opens the book info
 * screen, and a load-more row fetches the next page into this same activity. getView draws each
 * row from its node's entry: the cover comes from the activity's bitmap cache or falls back to a
 * default image, the arrow changes once the book's file is cached, and the load-more row gets a
 * plain centred style. The adapter reads the activity's catalog and writes its selectedUrl.
 */
package com.velrizo.onlinecatalog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrizo.android.epubreader.TreeAdapter;
import com.velrizo.android.epubreader.library.MyBookInfoActivity;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.data.CatalogEntryNode;
import com.velrizo.epubreader.model.TreeNode;
import com.velrizo.mylibrary.core.tree.ItemClickEvent;

final class CatalogTreeAdapter extends TreeAdapter {
	final OnlineCatalogActivity activity;
    /**
     * The list this adapter was built for; refresh asks this list for its current adapter instead
     * of using this instance.
     */
    ListView listView;

    CatalogTreeAdapter(OnlineCatalogActivity a, ListView listView,
            TreeNode root) {
        super(listView, root);
        this.activity = a;
        this.listView = listView;
    }

    /**
     * Re-reads the tree through the list view's current adapter and does nothing when the list has
     * none. The handler calls it after new entries or covers arrive.
     */
    final void refresh() {
        TreeAdapter adapter = (TreeAdapter) listView.getAdapter();

        if (adapter != null)
            adapter.refreshList();
    }

    @Override
    protected boolean toggleGroup(ItemClickEvent event) {
        // When the base class reports the tap as handled, that result is returned and no
        // entry-type dispatch happens.
        if (super.toggleGroup(event))
            return true;

        // The event is cast to a catalog entry node, so every item this adapter receives must be
        // one. selectedUrl is set from the item before any branch runs.
        int selState = ((CatalogEntryNode) event).item.getItemType();
        activity.selectedUrl = ((CatalogEntryNode) event).item.getUrl();
        int itemIndex = ((CatalogEntryNode) event).item.getIndex();
        if (selState == EpubReaderConstants.subCatalogType) {
            // Sub-catalogs and web pages are looked up by URL, while books are looked up by their
            // index in the entry list. A missing entry ends the tap without opening anything.
            CatalogEntry entry = activity.catalog
                    .findEntry(activity.selectedUrl);
            if (entry == null) {
                return false;
            }
            // The child catalog screen receives the entry's title and URL and is marked as not
            // being a search result.
            Intent intent = new Intent();
            intent.putExtra("catalogTitle", entry.getTitle());
            intent.putExtra("catalogUrl", activity.selectedUrl);
            intent.putExtra("bSearchResult", false);
            intent.setClass(activity, OnlineCatalogActivity.class);
            activity.startActivity(intent);
        } else if (selState == EpubReaderConstants.webPageType) {
            CatalogEntry entry = activity.catalog
                    .findEntry(activity.selectedUrl);
            if (entry == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.putExtra("catalogTitle", entry.getTitle());
            intent.putExtra("baseUrl", activity.selectedUrl);
            intent.putExtra("bSearchResult", false);
            intent.setClass(activity, WebBrowserActivity.class);
            activity.startActivity(intent);
        } else if (selState == EpubReaderConstants.bookEntryType) {
            CatalogEntry entry = activity.catalog.getEntry(itemIndex);
            if (entry == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.putExtra("type", EpubReaderConstants.catalogBookType);
            // The book entry itself goes into the intent, together with the catalog's base URL.
            intent.putExtra("bookInfo", entry);
            intent.putExtra("baseUrl", activity.catalog.getBaseUrl());
            intent.putExtra("bSearchResult", false);
            intent.setClass(activity, MyBookInfoActivity.class);
            activity.startActivity(intent);
            
        } else if (selState == EpubReaderConstants.loadMoreType) {
        	// The next-page link from the feed is resolved against the base URL before the loading
        	// dialog is shown and the background fetch starts. The handler redraws the list when
        	// message 259 arrives.
        	activity.selectedUrl = activity.catalog.getNextPageUrl();
            activity.selectedUrl = ReaderFileUtils
            		.resolveUrl(activity.catalog.getBaseUrl(), activity.selectedUrl);
            activity.loadingDialog.show();
            activity.loadCatalogAsync(activity.selectedUrl);
            return false;
        }
        return false;
    }

    // Builds a row: cover, text and arrow
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Rows are recycled: a new view is inflated only when the list offers none, so the
            // branches below must reset the state of every widget.
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.online_catalog_tree_item, parent, false);
        } else {
            view = convertView;
        }
        
        TreeNode node = (TreeNode) super.getNode(position);
                
        // children nodes
        String childrenText = node.getSummary();

        // Only catalog entry nodes get the cover, arrow and recommend styling; any other node only
        // has its summary line made visible.
        if (node instanceof CatalogEntryNode) {
            view.findViewById(R.id.library_tree_item_icon).setVisibility(
                    View.GONE);
            ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
            ImageView arrow = (ImageView) view.findViewById(R.id.item_arrow);
            int stateItem = ((CatalogEntryNode) node).item.getItemType();
            String recommend = ((CatalogEntryNode) node).item.getRecommend();

            // The default arrow is set first so a recycled row never keeps the downloaded arrow
            // from a previous book.
            arrow.setImageResource(R.drawable.ic_list_arrow_default);
            int entryIndex = ((CatalogEntryNode) node).item.getIndex();
            // The node's index is checked against the entry count before the lookup. The download
            // URL is resolved against the base URL, and the arrow changes when that book is
            // already cached. For example, index 3 in a catalog of 3 entries skips the check and
            // keeps the default arrow.
            if (entryIndex < activity.catalog.getEntries().size()) {
                String bookUrl = ReaderFileUtils.resolveUrl(activity.catalog
                        .getBaseUrl(), ((CatalogEntry) activity.catalog
                        .getEntries().elementAt(entryIndex))
                        .getDownloadUrl());
                if (ReaderFileUtils.hasEpubCached(bookUrl)) {
                    arrow.setImageResource(R.drawable.ic_list_arrow_downloaded);
                }
            } 

            // Only book entries show the recommend text; the other types hide it.
            if (stateItem == EpubReaderConstants.bookEntryType) {
                ((TextView) view.findViewById(R.id.library_tree_item_recommend))
                        .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.library_tree_item_recommend))
                        .setText(recommend);
            } else {
                ((TextView) view.findViewById(R.id.library_tree_item_recommend))
                        .setVisibility(View.GONE);
            }
            if (stateItem == EpubReaderConstants.bookEntryType
                    || stateItem == EpubReaderConstants.subCatalogType
                    || stateItem == EpubReaderConstants.webPageType) {
                // Cover bitmaps are keyed by image URL. An empty URL, or a cache value that is
                // still null because the image has not been downloaded, shows the default
                // thumbnail.
                String key = ((CatalogEntryNode) node).item.getImageUrl();
                Bitmap bitmap = null;
                if(!key.equals("")){
                    bitmap = (Bitmap) activity.bitmapCache.get(key);
                }                
                if (bitmap == null) {
                    img.setImageResource(R.drawable.ic_catalog_thum_default);
                } else {
                    img.setImageBitmap(bitmap);
                }
                img.setPadding(0, 5, 0, 5);
                // children nodes
                ((TextView) view.findViewById(R.id.library_tree_item_childrenlist))
                .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.library_tree_item_name))
                        .setGravity(Gravity.LEFT);
                arrow.setVisibility(View.VISIBLE);
                view.setBackgroundColor(0xfff0f0f0);
            } else if (stateItem == EpubReaderConstants.loadMoreType) {
                // The load-more row gets an empty thumbnail, a semi-transparent grey background, a
                // centred name and no arrow or summary line. Content rows get a light grey
                // background instead.
                img.setImageResource(R.drawable.thumb_empty);
                view.setBackgroundColor(0x77808080);                
                ((TextView) view.findViewById(R.id.library_tree_item_childrenlist))
                        .setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.library_tree_item_name))
                        .setGravity(Gravity.CENTER);
                arrow.setVisibility(View.GONE);
            }
            
            ((TextView) view.findViewById(R.id.library_tree_item_name)).setText(node
                    .getName());
            ((TextView) view.findViewById(R.id.library_tree_item_childrenlist))
                    .setText(childrenText);

            // This last check overrides the visibility set above, so an empty summary stays hidden
            // even on content rows.
            if (childrenText.equals("")) {
                ((TextView) view.findViewById(R.id.library_tree_item_childrenlist))
                        .setVisibility(View.GONE);
            }
            else {
                ((TextView) view.findViewById(R.id.library_tree_item_childrenlist))
                    .setVisibility(View.VISIBLE);
            }

        } else {
            ((TextView) view.findViewById(R.id.library_tree_item_childrenlist)).setVisibility(View.VISIBLE);
        }

        return view;
    }
}
