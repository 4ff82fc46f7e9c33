package com.velrizo.mylibrary.core.mime;

public final class MimeType {
	public static final MimeType IMAGE = new MimeType("image/*");

	private final String name;

	private MimeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
