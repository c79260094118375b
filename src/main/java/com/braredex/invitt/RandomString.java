package com.braredex.invitt;

import java.util.Random;

public class RandomString {

  /**
   * Creates a random string with a given length
   * @param length desired number of characters
   * @return the random string
   */
  public static String getRandomString(int length) {
  	Random random = new Random();
    // Encoded bytes must yield at least length characters; the extra byte covers odd lengths. Uses
    // java.util.Random, not a secure generator.
    byte [] seed = new byte[(length/2)+1];
    random.nextBytes(seed);
    String seedStr = ByteArrayConverter.encode(seed);
    return seedStr.substring(0,length);
  }

  public String toString() {
    return super.toString();
  }
}
