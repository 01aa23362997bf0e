// Stand-in for the Heytap push SDK's DataMessage (not served).
package com.heytap.msp.push.mode;

/** A transparent message; the app reads its content. */
public class DataMessage {
  private final String content;

  public DataMessage(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }
}
