package com.velrizo.mylibrary.core.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A node of an expandable tree. Subtree sizes are cached and dropped along the ancestors when a
 * child is added or the children are cleared.
 */
public abstract class ItemClickEvent {
	public final ItemClickEvent parent;
	public final int level;
	private ArrayList children;
	/**
	 * 0 means not computed. A real total is at least 1, because it counts the node itself.
	 */
	private int total;

	protected ItemClickEvent() {
		this(null);
	}

	protected ItemClickEvent(ItemClickEvent parent) {
		this.parent = parent;
		if (parent == null) {
			level = 0;
		} else {
			level = parent.level + 1;
			if (parent.children == null) {
				parent.children = new ArrayList();
			}
			// The constructor is the only way a node joins its parent's children.
			parent.children.add(this);
			parent.invalidate();
		}
	}

	private void invalidate() {
		// Clears the cached sizes up to the root, since every ancestor's count includes this
		// subtree.
		for (ItemClickEvent node = this; node != null; node = node.parent) {
			node.total = 0;
		}
	}

	public List getChildren() {
		return children == null ? Collections.EMPTY_LIST : children;
	}

	/**
	 * This node plus all its descendants: a node with two leaf children gives 3.
	 */
	public int getTotal() {
		if (total == 0) {
			int count = 1;
			for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
				count += ((ItemClickEvent) iterator.next()).getTotal();
			}
			total = count;
		}
		return total;
	}

	/**
	 * The i-th node of this subtree in preorder; 0 is this node.
	 */
	public ItemClickEvent getChild(int i) {
		// For a root with children A (which has child A1) and B: 0 is the root, 1 is A, 2 is A1
		// and 3 is B. An index at or past getTotal() gives null.
		if (i == 0) {
			return this;
		}
		i--;
		for (Iterator iterator = getChildren().iterator(); iterator.hasNext();) {
			final ItemClickEvent child = (ItemClickEvent) iterator.next();
			final int size = child.getTotal();
			if (i < size) {
				return child.getChild(i);
			}
			i -= size;
		}
		return null;
	}

	public boolean isExpandable() {
		return children != null && !children.isEmpty();
	}

	/**
	 * Removes all children and clears the cached sizes up to the root.
	 */
	public void clear() {
		children = null;
		invalidate();
	}
}
