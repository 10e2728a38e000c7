package com.squareup.a;

/**
 * Stand-in for an outside SDK known only by its minified name, which can't be had here:
 * it holds its one instance in the static field {@code a} and does nothing else.
 */
public class a {
  public static final a a = new a();
}
