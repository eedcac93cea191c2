/*
 * Holds NOT_FOUND, a shared constant equal to -1.
 */
package com.quanelix.cache;

public class SearchConstants {
  public static final int NOT_FOUND = -1;
}
