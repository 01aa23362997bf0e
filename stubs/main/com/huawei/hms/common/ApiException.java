// Stand-in for HMS Core's ApiException (not served).
package com.huawei.hms.common;

/** A failed HMS call; its message starts with the status code. */
public class ApiException extends Exception {
  public ApiException(int statusCode, String message) {
    super(statusCode + ": " + message);
  }
}
