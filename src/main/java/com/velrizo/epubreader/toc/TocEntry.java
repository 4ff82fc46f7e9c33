package com.velrizo.epubreader.toc;

import com.velrizo.mylibrary.core.tree.ItemClickEvent;

/**
 * A table-of-contents entry: a title and the index of the paragraph it points at.
 */
public class TocEntry extends ItemClickEvent {
	private String text;
	/**
	 * -1 until a paragraph index is set.
	 */
	private int reference = -1;

	public TocEntry() {
		super();
	}

	/**
	 * Adds itself to the parent's children.
	 */
	public TocEntry(TocEntry parent) {
		super(parent);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getReference() {
		return reference;
	}

	public void setReference(int reference) {
		this.reference = reference;
	}
}
