package com.mellabex.cocoai.modules.OAID;

import com.mellabex.cocoai.AppHarness;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OAIDModuleTest extends AppHarness {
  @Test
  public void aDeviceWithoutAnIdentifierServiceGivesAnEmptyId() {
    OAIDModule oaid = module("OAIDModule");
    assertEquals("", call(p -> oaid.getDeviceIds(p)).value);
  }
}
