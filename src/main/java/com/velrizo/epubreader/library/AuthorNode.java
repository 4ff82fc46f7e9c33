/*
 * A library tree node for one author, whose children are the library's books that list that
 * author.
 */
package com.velrizo.epubreader.library;

import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.Library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthorNode extends TreeNode {
	private final Author author;

	public AuthorNode(TreeNode parent, Author author) {
		super(parent);
		this.author = author;
	}

	@Override
	public String getTitle() {
		return author.name;
	}

	@Override
	protected List createChildren() {
		// Scans every library book and keeps a book when any of its authors matches the name,
		// ignoring case. The break keeps a book with two matching author entries from being added
		// twice.
		List books = new ArrayList();
		for (Iterator it = Library.getInstance().getBooks().iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			for (Iterator a = book.getAuthors().iterator(); a.hasNext(); ) {
				if (((Author) a.next()).name.equalsIgnoreCase(author.name)) {
					books.add(book);
					break;
				}
			}
		}
		return BookNode.bookNodes(this, books);
	}
}
