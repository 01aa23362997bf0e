/*
 * Initializes the Bugly crash reporter from JavaScript with a strategy that turns off ANR trace
 * capture and ANR main-stack recording, and optionally tags reports with a device ID.
 */
package com.mellabex.cocoai.modules.bugly;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Objects;

public class RNBuglyModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public RNBuglyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNBugly";
    }

    @ReactMethod
    public void init(@Nullable String deviceId, Promise promise) {
        try {
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(reactContext);
            strategy.setEnableCatchAnrTrace(false);
            strategy.setEnableRecordAnrMainStack(false);
            // A null deviceId leaves the strategy's device ID unset; the same null check guards
            // setUserId after initialization.
            if (!Objects.isNull(deviceId)) {
                strategy.setDeviceID(deviceId);
            }
            // Called before initCrashReport, with false for both flags.
            CrashReport.setAllThreadStackEnable(reactContext, false, false);
            CrashReport.initCrashReport(reactContext, "YOUR_BUGLY_APP_ID", false, strategy);
            // Bugly ignores a user ID set before initCrashReport.
            if (!Objects.isNull(deviceId)) {
                CrashReport.setUserId(deviceId);
            }

            promise.resolve(true);
        } catch (Exception e) {
            // Any exception, including one from initCrashReport, rejects with code BUGLY_ERROR;
            // success resolves true.
            promise.reject("BUGLY_ERROR", "Failed to init bugly", e);  
        }
    }
}
