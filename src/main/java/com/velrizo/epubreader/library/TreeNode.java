package com.velrizo.epubreader.library;

import com.velrizo.epubreader.model.Library;
import com.velrizo.mylibrary.core.image.Image;

import java.util.List;

/**
 * A node of the library tree. Children are built on first use and again after the library changes.
 */
public abstract class TreeNode {
	public final TreeNode parent;
	private List children;
	private int generation;

	protected TreeNode(TreeNode parent) {
		this.parent = parent;
	}

	public abstract String getTitle();

	protected abstract List createChildren();

	/** The second line of the row: the titles of the first children. */
	public String getAuthor() {
		StringBuilder text = new StringBuilder();
		List list = getChildren();
		// At most three titles, joined by commas.
		for (int i = 0; i < list.size() && i < 3; i++) {
			text.append(i > 0 ? ", " : "").append(((TreeNode) list.get(i)).getTitle());
		}
		return text.toString();
	}

	public List getChildren() {
		int current = Library.getInstance().getGeneration();
		// Rebuilt when the library's generation differs from the one the list was built for.
		if (children == null || generation != current) {
			generation = current;
			children = createChildren();
		}
		return children;
	}

	public ReadProgress getReadProgress() {
		return null;
	}

	public RootNode getRootInfo() {
		TreeNode node = this;
		// Every node must be a RootNode or have one above it; otherwise the walk reaches a null
		// parent.
		while (!(node instanceof RootNode)) {
			node = node.parent;
		}
		return (RootNode) node;
	}

	public Image getThumbnailRequest() {
		return null;
	}
}
