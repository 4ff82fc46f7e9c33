package com.velrizo.mylibrary.text.view;

/**
 * What a text region shows: a word, a hyperlink, an image, audio or video.
 */
public abstract class RegionContent {
}
