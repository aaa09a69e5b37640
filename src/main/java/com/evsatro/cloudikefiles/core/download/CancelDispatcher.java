/*
 * On cancel(), calls one of three static teardown methods with the stored target, chosen by kind:
 * 0 goes to DownloadContentFromCacheOnSub.disposeDownloadItems, 1 to
 * UploadQueueContentOnSubs.unsubscribe, and any other value to
 * BatteryStateOnSubs.unregisterReceiver.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.upload.UploadQueueContentOnSubs;
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery.BatteryStateOnSubs;

import xd.d;

public final class CancelDispatcher implements d {
    // selects which call cancel() makes
    public final int kind;
    /**
     * Cast before it is passed on, so its class must match the kind or cancel() throws
     * ClassCastException.
     */
    public final Object target;

    public CancelDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // xd.d
    public final void cancel() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                DownloadContentFromCacheOnSub.disposeDownloadItems((DownloadContentFromCacheOnSub) target);
                return;
            case 1:
                UploadQueueContentOnSubs.unsubscribe((UploadQueueContentOnSubs) target);
                return;
            default:
                BatteryStateOnSubs.unregisterReceiver((BatteryStateOnSubs) target);
                return;
        }
    }
}
