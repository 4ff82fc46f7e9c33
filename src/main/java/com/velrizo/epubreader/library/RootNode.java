/*
 * A library tree node for one listing, chosen by its key, that builds its children from the
 * Library's books or from the database. The keys recent, privates, byAuthor, byTag and fileTree
 * each have their own branch. The key found lists the last search results, and any other key lists
 * all books; both are sorted by title. The title comes from the "library" localized resource under
 * the same key.
 */
package com.velrizo.epubreader.library;

import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;
import com.velrizo.mylibrary.core.resources.Localizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * One way of listing the library, named by its key; the library's top node has the key "".
 */
public class RootNode extends TreeNode {
	public final String key;

	public RootNode(TreeNode parent, String key) {
		super(parent);
		this.key = key;
	}

	@Override
	public String getTitle() {
		return Localizer.resource("library").getResource(key).getValue();
	}

	@Override
	protected List createChildren() {
		Library library = Library.getInstance();
		List books = library.getBooks();
		List list = new ArrayList();
		if (key.equals("")) {
			// The top node takes its children directly from the Library's list of root nodes.
			return library.getRootNodes();
		} else if (key.equals("recent")) {
			// Keeps the stored recent order. Ids whose book the Library no longer has are skipped.
			for (Iterator it = CatalogStore.getInstance().loadRecentBookIds().iterator(); it.hasNext(); ) {
				ReadProgress book = library.getBook(((Long) it.next()).longValue());
				if (book != null) {
					list.add(new BookNode(this, book));
				}
			}
		} else if (key.equals("privates")) {
			for (Iterator it = books.iterator(); it.hasNext(); ) {
				ReadProgress book = (ReadProgress) it.next();
				if (BookFilter.getInstance().isHidden(book)) {
					list.add(new BookNode(this, book));
				}
			}
		} else if (key.equals("byAuthor") || key.equals("byTag")) {
			// The case-insensitive set merges names that differ only in case, keeping the first
			// spelling met, and sorts them. For example, "Poe" and then "POE" give a single node
			// titled "Poe".
			TreeSet names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
			for (Iterator it = books.iterator(); it.hasNext(); ) {
				ReadProgress book = (ReadProgress) it.next();
				if (key.equals("byTag")) {
					names.addAll(book.getTags());
				} else {
					for (Iterator a = book.getAuthors().iterator(); a.hasNext(); ) {
						names.add(((Author) a.next()).name);
					}
				}
			}
			for (Iterator it = names.iterator(); it.hasNext(); ) {
				String name = (String) it.next();
				// Each author node gets a new Author that holds only the name.
				list.add(key.equals("byTag") ? new TagNode(this, name) : new AuthorNode(this, new Author(name)));
			}
		} else if (key.equals("fileTree")) {
			// Returned as is, so the file tree keeps the name order from listFiles rather than
			// sorting by title.
			return BookNode.listFiles(this, StoragePaths.getBooksDirectory().getValue());
		} else {
			// byTitle, and found with the last search results
			list = BookNode.bookNodes(this, key.equals("found") ? library.getFoundBooks() : books);
			// Sorts by title, ignoring case. Each BookNode built here has a record, so its title
			// is the book's title.
			Collections.sort(list, new Comparator() {
				public int compare(Object a, Object b) {
					return ((TreeNode) a).getTitle().compareToIgnoreCase(((TreeNode) b).getTitle());
				}
			});
		}
		return list;
	}
}
