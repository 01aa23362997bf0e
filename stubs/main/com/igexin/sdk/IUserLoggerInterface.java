// Stand-in for the Getui SDK's IUserLoggerInterface (not served).
package com.igexin.sdk;

/** Receives the SDK's log lines once set with PushManager.setDebugLogger. */
public interface IUserLoggerInterface {
  void log(String s);
}
