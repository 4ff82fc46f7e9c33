/*
 * Tree node wrapping a catalog item, taking its displayed name from the item's title and its
 * summary from the item's subtitle.
 */
package com.velrizo.epubreader.data;

import com.velrizo.epubreader.model.CatalogNode;
import com.velrizo.epubreader.model.TreeNode;

public class CatalogEntryNode extends TreeNode {
	public final CatalogNode item;

	public CatalogEntryNode(TreeNode parent, CatalogNode item) {
		super(parent);
		this.item = item;
	}

	@Override
	public String getName() {
		return item.getTitle();
	}

	@Override
	public String getSummary() {
		return item.getSubtitle();
	}
}
