/*
 * Builds each row of the library tree list. A hidden book is inflated as a collapsed row unless
 * the sort type is "privates". Any other node gets a title, an author line, the reading progress,
 * an operations button, a selection background, and either a cover thumbnail or a type icon.
 * Thumbnail size is computed once from screen density and size, when the first row is bound, and
 * then kept in thumbWidth/thumbHeight. Covers are cached as image files on disk. Asynchronous
 * requests that are not ready get invalidateRunnable, which redraws the list so the cover appears
 * on a later pass.
 */
package com.velrizo.android.epubreader.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.android.epubreader.tree.TreeAdapter;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.library.AuthorNode;
import com.velrizo.epubreader.library.BookFilter;
import com.velrizo.epubreader.library.BookNode;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.library.RootNode;
import com.velrizo.epubreader.library.TagNode;
import com.velrizo.epubreader.library.TreeNode;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.AsyncThumbnailRequest;
import com.velrizo.mylibrary.core.image.ImageManager;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.image.AndroidThumbnailManager;
import com.velrizo.mylibrary.ui.android.image.AndroidImageData;

import java.io.File;

class LibraryTreeAdapter extends TreeAdapter {
    LibraryTreeAdapter(LibraryActivity libraryActivity) {
        super(libraryActivity);
        // -1 means the thumbnail size is not computed yet; bindThumbnailView fills both values on
        // its first call.
        thumbWidth = -1;
        thumbHeight = -1;
        // One runnable is shared by every row as the async-thumbnail callback.
        invalidateRunnable = new InvalidateTreeRunnable(this);
        activity = libraryActivity;
    }

    /**
     * Any node with read progress gets the single-book icon before its type is checked. For root
     * nodes the icon is chosen by rootInfo key, and "byTitle" or an unknown key keeps the default
     * books icon. Book nodes show zip for archives, folder for readable directories, and
     * permission-denied otherwise.
     */
    private int getIconResId(TreeNode node) {
        int resId = R.drawable.ic_list_library_books;
        if(node.getReadProgress() != null) {
            resId = R.drawable.ic_list_library_book;
        } else if(node instanceof RootNode) {
            String key = node.getRootInfo().key;
            if("privates".equals(key)) {
                resId = R.drawable.ic_list_library_favorites;
            } else if("recent".equals(key)) {
                resId = R.drawable.ic_list_library_recent;
            } else if("byAuthor".equals(key)) {
                resId = R.drawable.ic_list_library_authors;
            } else if(!"byTitle".equals(key)) {
                if("byTag".equals(key))
                    resId = R.drawable.ic_list_library_tags;
                else
                    if("fileTree".equals(key)) {
                        resId = R.drawable.ic_list_library_folder;
                    } else if("found".equals(key)) {
                        resId = R.drawable.ic_list_library_search;
                    }
            }
        } else if(node instanceof BookNode) {
            MediaSource source = ((BookNode)node).getMediaSource();
            if(source.isArchive()) {
                resId = R.drawable.ic_list_library_zip;
            } else if(source.isDirectory() && source.isReadable()) {
                resId = R.drawable.ic_list_library_folder;
            } else {
                resId = R.drawable.ic_list_library_permission_denied;
            }
        } else if(node instanceof AuthorNode) {
            resId = R.drawable.ic_list_library_author;
        } else if(node instanceof TagNode) {
            resId = R.drawable.ic_list_library_tag;
        }
        return resId;
    }

    /**
     * Returns null when there is no request or no read progress, or when rendering fails, so
     * createItemView falls back to the type icon.
     */
    private Bitmap loadThumbnail(TreeNode node, Image request) {
        String thumbnailFilePath;
        ReadProgress bookProgress;
        if(request == null)
            return null;
        bookProgress = node.getReadProgress();
        if(bookProgress == null)
            return null;
        // The cache file path comes from the book file's path; if that file exists it is loaded
        // directly and no rendering happens.
        thumbnailFilePath = ReaderFileUtils.getThumbPath(bookProgress.file.getPath());
        if(new File(thumbnailFilePath).exists())
            return ReaderFileUtils.loadBitmapFromFile(thumbnailFilePath);
        Bitmap bitmap = null;
        try {
            AndroidImageData thumbImage;
            AndroidThumbnailManager thumbnailManager;
            thumbnailManager = (AndroidThumbnailManager)ImageManager.instance();
            // An async request that is not ready gets the invalidate callback, and this call
            // returns null. When the callback runs, the list redraws and calls this method again.
            if(request instanceof AsyncThumbnailRequest) {
                AsyncThumbnailRequest asyncRequest;
                asyncRequest = (AsyncThumbnailRequest)request;
                thumbImage = null;
                if(asyncRequest.isReady()) {
                    thumbImage = thumbnailManager.getImageData(request);
                } else {
                    asyncRequest.setCallback(invalidateRunnable);
                }
            } else {
                thumbImage = thumbnailManager.getImageData(request);
            }

            if(thumbImage != null) {
                // Rendered and scaled with the thumbnail size computed in bindThumbnailView, which
                // must run first.
                bitmap = ReaderFileUtils.scaleBitmap(thumbImage.render(thumbWidth, thumbHeight), thumbWidth, thumbHeight);
                // The shadow border adds 30 px of width and 17 px of height. With the cover drawn
                // at (15, 8), a 150x220 cover gives a 180x237 canvas: 15 px on each side, 8 px
                // above and 9 px below.
                int imageBorderedWidth = bitmap.getWidth() + 30;
                int imageBorderedHeight = bitmap.getHeight() + 17;
                Paint paint = new Paint();
                NinePatchDrawable drawable = (NinePatchDrawable)activity.getResources().getDrawable(R.drawable.thumb_shadow);
                drawable.setBounds(0, 0, imageBorderedWidth, imageBorderedHeight);
                Bitmap back = Bitmap.createBitmap(imageBorderedWidth, imageBorderedHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(back);
                // Color 0 clears the canvas to fully transparent before drawing.
                canvas.drawColor(0);
                canvas.drawBitmap(bitmap, 15F, 8F, paint);
                // The nine-patch shadow is drawn over the full canvas after the cover, stretched
                // to the bordered bounds.
                drawable.draw(canvas);
                if(back != null) {
                    // Writing the bordered image to the cache path means later calls take the file
                    // branch above.
                    ReaderFileUtils.saveBitmap(back, thumbnailFilePath);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure while rendering yields null, so the row shows its icon instead.
            bitmap = null;
        }
        return bitmap;
    }

    private View createItemView(View view, ViewGroup viewgroup, TreeNode node)
    {
        // A new row is inflated on every call; the view passed in for reuse is replaced.
        ReadProgress readProgress = node.getReadProgress();
        BookFilter bookFilter = BookFilter.getInstance();
        // Reads Library/LibrarySortType, with "byTitle" as the default. Hidden books stay hidden
        // unless the value is "privates".
        PreferenceKey key = new PreferenceKey("Library", "LibrarySortType", "byTitle");
        if(readProgress != null && bookFilter.isHidden(readProgress) && !key.getValue().equals("privates")){
            view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.library_tree_item_hide, viewgroup, false);
            (view.findViewById(R.id.library_tree_item_name)).setVisibility(View.GONE);
            (view.findViewById(R.id.library_tree_item_childrenlist)).setVisibility(View.GONE);
            (view.findViewById(R.id.library_tree_item_reading_progress)).setVisibility(View.GONE);
            (view.findViewById(R.id.library_tree_item_reading_progress_percent)).setVisibility(View.GONE);
            (view.findViewById(R.id.library_tree_item_icon)).setVisibility(View.GONE);
            // The hidden row still counts as an adapter position but takes no space in the list.
            view.setVisibility(View.GONE);
        }else{
            view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.library_tree_item, viewgroup, false);
            view.setVisibility(View.VISIBLE);
            TextView childrenlist = ((TextView)view.findViewById(R.id.library_tree_item_childrenlist));
            ProgressBar progressBar = ((ProgressBar)view.findViewById(R.id.library_tree_item_reading_progress));
            TextView progressBarText = ((TextView)view.findViewById(R.id.library_tree_item_reading_progress_percent));
            ZoomButton ops = ((ZoomButton)view.findViewById(R.id.btn_book_operations));
            view.findViewById(R.id.library_tree_item_name).setVisibility(View.VISIBLE);
            childrenlist.setVisibility(View.VISIBLE);
            // Only nodes with read progress show the progress bar, the percent text and the
            // operations button, which opens BookOperationsListener for this book.
            if(readProgress != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBarText.setVisibility(View.VISIBLE);
                ops.setVisibility(View.VISIBLE);
                int percent = readProgress.getPercent();
                progressBar.setProgress(percent);
                progressBarText.setText(percent + "%");
                ops.setOnClickListener(new BookOperationsListener(this, readProgress));
            } else {
                progressBar.setVisibility(View.GONE);
                progressBarText.setVisibility(View.GONE);
                ops.setVisibility(View.GONE);
            }
            view.findViewById(R.id.library_tree_item_icon).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.library_tree_item_name)).setText(node.getTitle());
            String s = node.getAuthor();
            childrenlist.setText(s);
            // A non-empty author is shown. A book node with a null or empty author hides the line,
            // and other nodes show the localized unknownAuthor text.
            if(s != null && !s.equals("")) {
                childrenlist.setVisibility(View.VISIBLE);
            } else if(node instanceof BookNode){
                childrenlist.setVisibility(View.GONE);
            }else{
                childrenlist.setText(Localizer.resource("library").getResource("unknownAuthor").getValue());
            }
            // Selected rows get opaque dark grey (0xff555555); others get 0, which is transparent.
            if(getTreeState().isSelected(node)) {
                view.setBackgroundColor(0xff555555);
            } else {
                view.setBackgroundColor(0);
            }
            // bindThumbnailView has to run before loadThumbnail, because it sets the thumbnail
            // size that rendering uses.
            ImageView imageView = bindThumbnailView(view, node);
            Bitmap bitmap = loadThumbnail(node, node.getThumbnailRequest());
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(getIconResId(node));
            }
        }
        return view;
    }

    private ImageView bindThumbnailView(View view, TreeNode node)
    {
        // Runs once, on the first row bound. Densities below 1.5 use the medium size, or the large
        // size on "large"/"xlarge" screens. Densities from 1.5 to below 2.0 use the large size,
        // and 2.0 and up use a fixed 150x220. Example: density 1.0 with an 800 px longest side
        // gives "large", so the large constants apply.
        if(thumbWidth == -1) {
            view.measure(-1, -2);
            float density = getDensity();
            String screenSize = getScreenSizeName();
            if(density < 1.5F){
                thumbHeight = EpubReaderConstants.thumbHeightMedium;
                thumbWidth = EpubReaderConstants.thumbWidthMedium;
                if(screenSize.equals("large") || screenSize.equals("xlarge")){
                    thumbHeight = EpubReaderConstants.thumbHeightLarge;
                    thumbWidth = EpubReaderConstants.thumbWidthLarge;
                }
            }else if(density < 2.0F){
                thumbHeight = EpubReaderConstants.thumbHeightLarge;
                thumbWidth = EpubReaderConstants.thumbWidthLarge;
            }else{
                thumbHeight = 220;
                thumbWidth = 150;
            }
            view.requestLayout();
        }
        ImageView imageview = (ImageView)view.findViewById(R.id.library_tree_item_icon);
        // Book rows get a thumbnail-sized image aligned to the end. Other rows get a 48x48 px
        // icon, centered.
        if(node.getReadProgress() != null) {
            imageview.getLayoutParams().width = thumbWidth;
            imageview.getLayoutParams().height = thumbHeight;
            imageview.setScaleType(ImageView.ScaleType.FIT_END);
            imageview.requestLayout();
        } else {
            imageview.getLayoutParams().width = 48;
            imageview.getLayoutParams().height = 48;
            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageview.requestLayout();
        }
        return imageview;
    }

    /**
     * Returns 1.0 when no activity is set.
     */
    private float getDensity()
    {
        float result = 1.0F;
        if(activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            result = metrics.density;
        }
        return result;
    }

    /**
     * Classifies by the longer screen side in pixels: below 470 is small, below 640 normal, below
     * 960 large, and 960 or more xlarge. For example, 1280x800 uses 1280 and gives "xlarge".
     * Without an activity the result is "normal".
     */
    private String getScreenSizeName()
    {
        String screenSize = "normal";
        if(activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int scrWidth = metrics.widthPixels;
            int scrHeight = metrics.heightPixels;
            if(scrWidth <= scrHeight){
                scrWidth = scrHeight;
            }
            if(scrWidth < 470){
                screenSize = "small";
            }else if(scrWidth < 640){
                screenSize = "normal";
            }else if(scrWidth < 960){
                screenSize = "large";
            }else if(scrWidth >= 960){
                screenSize = "xlarge";
            }
        }
        return screenSize;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup)
    {
        TreeNode node = getNodeAt(position);
        return createItemView(view, viewgroup, node);
    }

    public LibraryActivity activity;
    private int thumbWidth;
    private int thumbHeight;
    private final Runnable invalidateRunnable;
}
