/*
 * Small static helpers for string cleanup and the clock.
 */
package com.velberel.element.common;

public class Lib {

  // remove commas and quotes in json object string
  static public String jsonClean ( String jsonString ) {
    // Example: {"a":1,"b":2} becomes {a:1b:2}; commas and quotes inside values are dropped too.
    String str = jsonString;
    str = str.replaceAll(",", "");
    str = str.replaceAll("\"", "");
    return str;
  }

  static public String jsonConvert ( String jsonString ) {
    String str = jsonString;
    str = str.replaceAll("", "");
    str = str.replaceAll("", "");
    return str;
  }

  static public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

}  // class Lib
