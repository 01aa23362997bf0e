// Stand-in for the MSA OAID SDK's InfoCode (not served): what InitSdk returns.
package com.bun.miitmdid.core;

public final class InfoCode {
  /** The listener was called before InitSdk returned. */
  public static final int INIT_INFO_RESULT_OK = 1008610;
  /** The listener is called later, once the identifier service answers. */
  public static final int INIT_INFO_RESULT_DELAY = 1008614;

  private InfoCode() {}
}
