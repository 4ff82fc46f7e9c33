/*
 * A library tree node for one tag. Its children are the library's books whose tag list contains
 * that tag.
 */
package com.velrizo.epubreader.library;

import com.velrizo.epubreader.model.Library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagNode extends TreeNode {
	private final String tag;

	public TagNode(TreeNode parent, String tag) {
		super(parent);
		this.tag = tag;
	}

	@Override
	public String getTitle() {
		return tag;
	}

	@Override
	protected List createChildren() {
		List books = new ArrayList();
		for (Iterator it = Library.getInstance().getBooks().iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			// contains uses String equality, so matching is case-sensitive: "Poetry" does not
			// match a book tagged "poetry".
			if (book.getTags().contains(tag)) {
				books.add(book);
			}
		}
		return BookNode.bookNodes(this, books);
	}
}
