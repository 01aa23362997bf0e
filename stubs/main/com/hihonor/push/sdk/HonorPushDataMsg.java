// Stand-in for the Honor push SDK's HonorPushDataMsg (not served).
package com.hihonor.push.sdk;

/** A data message: its id and its data. */
public class HonorPushDataMsg {
  private final long msgId;
  private final String data;

  public HonorPushDataMsg(long msgId, String data) {
    this.msgId = msgId;
    this.data = data;
  }

  @Override
  public String toString() {
    return "HonorPushDataMsg{msgId=" + msgId + ", data=" + data + "}";
  }
}
