/*
 * Kinds of catalog reference; Book is the only one.
 */
package com.velrizo.epubreader.network.reference;

public enum ReferenceType {
	Book
}
