/*
 * Reads little-endian values from a UMD stream: the one-byte and multi-byte reads throw
 * EOFException when the stream ends, which parseHeader catches to end a header walk quietly, while
 * skipBytes and readBytes report short counts instead.
 */
package com.velrizo.epubreader.umd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class UmdReader
{
  private volatile InputStream stream;

  public UmdReader(InputStream inputStream)
  {
    this.stream = inputStream;
  }

  public final byte readByte()
    throws IOException
  {
    int i = this.stream.read();
    if (i < 0) {
      throw new EOFException();
    }
    return (byte)i;
  }

  /**
   * skip may pass fewer bytes than asked, so it repeats until n are skipped or a call skips none;
   * the return can be below n.
   */
  public final int skipBytes(int n)
    throws IOException
  {
    int totalSkipped = 0;
    int skipped = 0;
    while (totalSkipped < n) {
      if ((skipped = (int)this.stream.skip(n - totalSkipped)) <= 0) {
        break;
      }
      totalSkipped += skipped;
    }
    return totalSkipped;
  }

  public final int readBytes(byte[] b)
    throws IOException
  {
    return this.stream.read(b, 0, b.length);
  }

  public final void readFully(byte[] b)
    throws IOException
  {
    int n = 0;
    while (n < b.length) {
      int count = this.stream.read(b, n, b.length - n);
      if (count < 0) {
        throw new EOFException();
      }
      n += count;
    }
  }

  public final int readUnsignedByte()
    throws IOException
  {
    int ch = this.stream.read();
    if (ch < 0) {
      throw new EOFException();
    }
    return ch;
  }

  // little-endian 16-bit value
  public final int readShort()
    throws IOException
  {
    int ch1 = this.stream.read();
    int ch2 = this.stream.read();
    // read returns -1 at the end, and OR-ing keeps its sign bit, so either byte missing makes the
    // result negative.
    if ((ch1 | ch2) < 0) {
      throw new EOFException();
    }
    // First byte is low, e.g. 0x34 then 0x12 gives 0x1234.
    return (ch1 << 0) + (ch2 << 8);
  }

  public final char readChar()
    throws IOException
  {
    int ch1 = this.stream.read();
    int ch2 = this.stream.read();
    if ((ch1 | ch2) < 0) {
      throw new EOFException();
    }
    // Same byte order, giving one UTF-16 code unit.
    return (char)((ch1 << 0) + (ch2 << 8));
  }

  // little-endian 32-bit value
  public final int readInt()
    throws IOException
  {
    int ch1 = this.stream.read();
    int ch2 = this.stream.read();
    int ch3 = this.stream.read();
    int ch4 = this.stream.read();
    if ((ch1 | ch2 | ch3 | ch4) < 0) {
      throw new EOFException();
    }
    // e.g. bytes 0x10, 0, 0, 0 give 16.
    return (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24);
  }

  public void close()
    throws IOException
  {
    this.stream.close();
  }
}
