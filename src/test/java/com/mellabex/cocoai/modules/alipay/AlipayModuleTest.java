package com.mellabex.cocoai.modules.alipay;

import com.mellabex.cocoai.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

public class AlipayModuleTest extends AppHarness {
  @Test
  public void payStopsAtTheNetwork() {
    // The SDK takes a pay call within 3 s of boot for a repeated one; this device has been up a while.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    AlipayModule alipay = module("AlipayModule");
    // No Alipay app and no name resolves (build/hosts): the SDK's web pay cannot reach its gateway.
    assertEquals("4000", call(p -> alipay.pay("app_id=2021000000000000&method=alipay.trade.app.pay&sign=x", p)).value);
  }
}
