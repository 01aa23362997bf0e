package com.mellabex.cocoai.modules.bugly;

import com.mellabex.cocoai.AppHarness;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RNBuglyModuleTest extends AppHarness {
  @Test
  public void initSetsTheDeviceAsUser() {
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    try {
      RNBuglyModule bugly = module("RNBugly");
      assertEquals(true, call(p -> bugly.init("device-1", p)).value);
      assertEquals("device-1", CrashReport.getUserId());
    } finally {
      // Bugly takes over uncaught exceptions and ends the process after one; the other tests keep the JVM's.
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }
}
