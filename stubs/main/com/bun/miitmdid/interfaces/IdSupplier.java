// Stand-in for the MSA OAID SDK's IdSupplier (not served).
package com.bun.miitmdid.interfaces;

/** The ids the device's identifier service gives. */
public interface IdSupplier {
  String getOAID();
}
