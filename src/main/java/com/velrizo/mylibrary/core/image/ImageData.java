package com.velrizo.mylibrary.core.image;

/**
 * An image decoded for the platform.
 */
public abstract class ImageData {
}
