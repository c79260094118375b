package com.braredex.invitt;

import java.util.Vector;

/**
 * This class converts a byte array into its ASCII hex encoding and vice versa.
 * <p>
 * Every byte in the byte array is converted into a string of size 2 which represents its value as a number
 * between 0-F. F represents 15.
 * 
 * 
 */
public class ByteArrayConverter {

  /**
   * Constructor is private. Use static decode and encode functions.
   */
  private ByteArrayConverter() {
  }

  /**
   * Converts a string representing a byte array in ASCII hex encoding back into a real byte array.
   * <p>
   * For every 2 characters in the string, corresponding byte is read and stored within a byte Vector. The contents
   * of this byte Vector is copied over within a byte array of corresponding size.
   */
  public static byte[] decode(String in) {

    // Each byte takes exactly two characters, so an odd length can never decode; "ABC" is rejected
    // here.
    if (in.length() % 2 != 0) {
      String unevenNumberOfCharacters = "Uneven number of characters in string: STRING"; //$NON-NLS-1$
      unevenNumberOfCharacters = Messages.replace(unevenNumberOfCharacters, "STRING", in); //$NON-NLS-1$
      throw new NumberFormatException(unevenNumberOfCharacters);
    }
    Vector buff = new Vector(in.length() / 2);
    Byte b = null;

    for (int i = 0; i < in.length(); i += 2) {
      try {
        b = new Byte(ByteConverter.decode(in.substring(i, i + 2)));
      } catch (NumberFormatException nfe) {
        String wrongByteFormat = "Wrong byte format at position POSITION in string STRING"; //$NON-NLS-1$
        // The position is a character offset, twice the byte index; a bad third byte reports
        // position 4.
        wrongByteFormat = Messages.replace(wrongByteFormat, "POSITION", i + ""); //$NON-NLS-1$ //$NON-NLS-2$
        wrongByteFormat = Messages.replace(wrongByteFormat, "STRING", in); //$NON-NLS-1$
        throw new NumberFormatException(wrongByteFormat);
      }
      buff.addElement(b);
    }

    // The vector is copied into a primitive array because it holds boxed Byte objects.
    byte result[] = new byte[buff.size()];

    for (int i = 0; i < buff.size(); i++) {
      result[i] = ((Byte) buff.elementAt(i)).byteValue();
    }
    return result;
  }

  /**
   * Converts a byte array into its ASCII hex encoding, people can read and exchange easily.
   */
  public static String encode(byte[] in) {

    // Output is always exactly two characters per byte, for example {10, -1} becomes "0AFF".
    StringBuffer buff = new StringBuffer(in.length * 2);

    for (int i = 0; i < in.length; i++) {
      buff.append(ByteConverter.encode(in[i]));
    }
    return buff.toString();
  }
}
