/*
 * Holds the metadata that UmdFormat.parseHeader collects from a UMD header, with one setter per
 * tag kind; only title, author and chapter count are read back. Every field stays null or zero
 * until its tag has been seen, so a file without a title tag leaves getTitle null, which
 * UmdFormat.fillInfo treats as an unreadable book.
 */
package com.velrizo.epubreader.umd;

import java.util.ArrayList;
import java.util.Vector;

public class DataBuffer
{
  private int magic;
  /**
   * Set from a table tag before the chapter titles are read; parseHeader uses it as the number of
   * titles to read, so a zero here reads none.
   */
  private int chapterCount;
  private ArrayList chapters = new ArrayList();
  private String title;
  private String author;
  private String year;
  private String month;
  private String day;
  private String gender;
  private String publisher;
  private String category;
  private byte[] coverData;
  private String coverPath;
  private Vector sections = new Vector();
  private Vector attributes = new Vector();
  /**
   * Half of the stored value, e.g. a stored 2000 gives 1000.
   */
  private int charCount;
  /**
   * Set by the tag that ends header parsing.
   */
  private int contentOffset;
  private int contentLength;

  public String getTitle()
  {
    return this.title;
  }

  public void setContentLength(int contentLength) {
    this.contentLength = contentLength;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setChapters(ArrayList chapters) {
    this.chapters = chapters;
  }

  public void setCoverData(byte[] coverData) {
    this.coverData = coverData;
  }

  public String getAuthor() {
    return this.author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setMagic(int magic) {
    this.magic = magic;
  }

  public int getChapterCount() {
    return this.chapterCount;
  }

  public void setCharCount(int charCount) {
    this.charCount = charCount;
  }

  public void setYear(String year) {
    this.year = year;
  }

  public void setChapterCount(int chapterCount) {
    this.chapterCount = chapterCount;
  }

  public void setMonth(String month) {
    this.month = month;
  }

  public void setContentOffset(int contentOffset) {
    this.contentOffset = contentOffset;
  }

  public void setDay(String day) {
    this.day = day;
  }

  public void setPublisher(String publisher) {
    this.publisher = publisher;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public void setCoverPath(String coverPath) {
    this.coverPath = coverPath;
  }
}
