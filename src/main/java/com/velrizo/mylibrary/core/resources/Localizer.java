/*
 * Parses the localizer XML asset once, on the first call to resource, into a tree of nodes keyed
 * by name, and answers every later lookup from that cached root. load walks the pull-parser events
 * with a stack of open nodes: each node start tag becomes a child of the node on top of the stack
 * and is pushed, and each node end tag pops it.
 */
package com.velrizo.mylibrary.core.resources;

import android.util.Xml;

import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A node of the localized strings in assets/localizer/en.xml: nested node elements with a name
 * and an optional value. A missing node is an empty one, and a node without a value gives its
 * own name.
 */
public final class Localizer {
	private static Localizer root;

	private final String name;
	private String value;
	private HashMap children;

	private Localizer(String name) {
		this.name = name;
	}

	/**
	 * Synchronized so two first callers cannot both run load; after that, lookups only read the
	 * tree.
	 */
	public static synchronized Localizer resource(String key) {
		if (root == null) {
			root = load();
		}
		return root.getResource(key);
	}

	public Localizer getResource(String key) {
		final Localizer child = children == null ? null : (Localizer) children.get(key);
		return child != null ? child : new Localizer(key);
	}

	public String getValue() {
		return value != null ? value : name;
	}

	private static Localizer load() {
		final Localizer root = new Localizer("");
		final LinkedList path = new LinkedList();
		path.addFirst(root);
		try {
			final InputStream stream = MyAndroidApplication.getInstance().getAssets().open("localizer/en.xml");
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(stream, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Elements other than node are skipped at both start and end, so they never
					// push or pop the stack.
					if (!"node".equals(parser.getName())) {
						continue;
					}
					if (event == XmlPullParser.START_TAG) {
						final Localizer parent = (Localizer) path.getFirst();
						final Localizer node = new Localizer(parser.getAttributeValue(null, "name"));
						node.value = parser.getAttributeValue(null, "value");
						if (parent.children == null) {
							parent.children = new HashMap();
						}
						// A later sibling with the same name replaces the earlier one.
						parent.children.put(node.name, node);
						path.addFirst(node);
					} else if (event == XmlPullParser.END_TAG) {
						path.removeFirst();
					}
				}
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			// A read or parse error is only logged; root keeps the nodes read up to that point,
			// possibly none.
			e.printStackTrace();
		}
		return root;
	}
}
