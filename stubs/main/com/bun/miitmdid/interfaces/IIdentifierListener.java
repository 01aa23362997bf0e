// Stand-in for the MSA OAID SDK's IIdentifierListener (not served).
package com.bun.miitmdid.interfaces;

/** Called once the device's identifier service has answered. */
public interface IIdentifierListener {
  void OnSupport(boolean isSupport, IdSupplier supplier);
}
