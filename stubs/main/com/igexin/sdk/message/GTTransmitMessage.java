// Stand-in for the Getui SDK's GTTransmitMessage (not served).
package com.igexin.sdk.message;

import java.io.Serializable;

/** A transparent (pass-through) message: the task and message ids and the payload bytes. */
public class GTTransmitMessage implements Serializable {
  private final String taskId;
  private final String messageId;
  private final byte[] payload;

  public GTTransmitMessage(String taskId, String messageId, byte[] payload) {
    this.taskId = taskId;
    this.messageId = messageId;
    this.payload = payload;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getMessageId() {
    return messageId;
  }

  public byte[] getPayload() {
    return payload;
  }
}
