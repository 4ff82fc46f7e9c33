/*
 * Gives catalog tree nodes a name and summary on top of the generic tree node; addChild builds a
 * CatalogEntryNode for the item with this node as parent.
 */
package com.velrizo.epubreader.model;

import com.velrizo.epubreader.data.CatalogEntryNode;
import com.velrizo.mylibrary.core.tree.ItemClickEvent;

/**
 * A node of the online catalog tree.
 */
public abstract class TreeNode extends ItemClickEvent {
	protected TreeNode() {
	}

	protected TreeNode(TreeNode parent) {
		super(parent);
	}

	public abstract String getName();

	public abstract String getSummary();

	public void addChild(CatalogNode item, boolean flag) {
		new CatalogEntryNode(this, item);
	}
}
