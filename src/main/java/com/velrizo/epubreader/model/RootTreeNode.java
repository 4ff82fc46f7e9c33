/*
 * An unnamed tree root whose name and summary are both empty.
 */
package com.velrizo.epubreader.model;

public class RootTreeNode extends TreeNode {
	public RootTreeNode(Library library) {
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getSummary() {
		return "";
	}
}
