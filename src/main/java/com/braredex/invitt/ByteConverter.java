package com.braredex.invitt;

/**
 * This utility is used to convert byte representation of class Byte.
 * 
 */
public class ByteConverter {

  /**
   * Constructor is private. Use static decode and encode functions.
   */
  private ByteConverter() {
    super();
  }

  /**
   * Converts 2 characters in the range 0..F into a byte. F represents the highest possible value within one byte.
   * Within this representation a character in the range A-F represents 10-15.
   */
  public static byte decode(String in) {

    if (in.length() != 2) {
      throw new NumberFormatException("Cannot convert the string \"" + in + "\" into byte. Must be 2 chars long in the range 0..F each."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Each character is parsed separately as one hex digit, so "+" or "-" signs are rejected along
    // with non-hex characters.
    byte result = Byte.parseByte(in.substring(0, 1), 16);

    // Shifting within a byte wraps into the sign bit: "F" becomes 0xF0, i.e. -16, and adding 0xF
    // yields -1, matching encode for negative bytes.
    result <<= 4;
    result += Byte.parseByte(in.substring(1, 2), 16);
    return result;
  }

  /**
   * Converts a byte value into a string of length 2.
   */
  public static String encode(byte in) {

    final String lookup[] = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$
    };
    // Masking before shifting avoids sign extension; for -1 this yields 15, not -1.
    int first = (in & 240) >> 4; // first "half" of byte
    int second = in & 15; // second "half" of byte

    return lookup[first] + lookup[second];
  }
}
