package com.velrizo.mylibrary.core.image;

import java.util.HashMap;

/**
 * The images of a book by id.
 */
public class ImageMap extends HashMap<String, Image> {
}
