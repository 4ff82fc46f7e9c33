package com.velrizo.epubreader.library;

public enum LibraryEvent {
	StatusChanged, Found, NotFound, Updated
}
