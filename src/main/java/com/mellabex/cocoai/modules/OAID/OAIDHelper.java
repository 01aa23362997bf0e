package com.mellabex.cocoai.modules.OAID;

import android.content.Context;

import com.bun.miitmdid.core.InfoCode;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Gets the device's OAID through the MSA SDK and calls back exactly once: with the id, or with an empty
 * string where the device has none (no identifier service, not supported, or the SDK failed to start).
 */
public class OAIDHelper implements IIdentifierListener {
    public interface AppIdsUpdater {
        void onIdsValid(String oaid);
    }

    private final AppIdsUpdater updater;
    private boolean reported;

    public OAIDHelper(AppIdsUpdater updater) {
        this.updater = updater;
    }

    public void getDeviceIds(Context context) {
        int code = MdidSdkHelper.InitSdk(context, false, this);
        // Only these two codes mean OnSupport is (or was already) called; for any other the SDK stays silent.
        if (code != InfoCode.INIT_INFO_RESULT_OK && code != InfoCode.INIT_INFO_RESULT_DELAY) {
            report("");
        }
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        String oaid = isSupport && supplier != null ? supplier.getOAID() : null;
        report(oaid == null ? "" : oaid);
    }

    private synchronized void report(String oaid) {
        if (reported) {
            return;
        }
        reported = true;
        if (updater != null) {
            updater.onIdsValid(oaid);
        }
    }
}
