/*
 * Holds one author's name. AuthorNode and RootNode compare names while ignoring case.
 */
package com.velrizo.epubreader.model;

public class Author {
	public final String name;

	public Author(String name) {
		this.name = name;
	}
}
