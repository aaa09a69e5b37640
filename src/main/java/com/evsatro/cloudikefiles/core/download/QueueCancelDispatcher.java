/*
 * Implements cancel() by dispatching on kind to one of five static teardown calls, each given the
 * target cast to the type it expects.
 */
package com.evsatro.cloudikefiles.core.download;

import android.os.CancellationSignal;

import com.evsatro.cloudikefiles.core.upload.UploadItemContentOnSubs;
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs;
import com.evsatro.cloudikephotos.core.timeline.scanlocal.BucketScanOnSubs;
import com.evsatro.cloudikephotos.core.utils.MediaEventOnSubs;

import xd.d;

public final class QueueCancelDispatcher implements d {
    // selects which call cancel() makes
    public final int kind;
    /**
     * Usually the object to tear down, but kind 3 expects an android.os.CancellationSignal
     * instead.
     */
    public final Object target;

    public QueueCancelDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // xd.d
    public final void cancel() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                DownloadQueueContentOnSubs.disposeSubscription((DownloadQueueContentOnSubs) target);
                return;
            case 1:
                UploadItemContentOnSubs.unsubscribe((UploadItemContentOnSubs) target);
                return;
            case 2:
                NetworkStateOnSubs.unregisterReceiver((NetworkStateOnSubs) target);
                return;
            // Passes the signal itself to BucketScanOnSubs.cancelScanBucketsOld rather than
            // calling a method on a scan object.
            case 3:
                BucketScanOnSubs.cancelScanBucketsOld((CancellationSignal) target);
                return;
            // Any kind outside 0 to 3, for example 4 or 8, calls
            // MediaEventOnSubs.unregisterReceivers.
            default:
                MediaEventOnSubs.unregisterReceivers((MediaEventOnSubs) target);
                return;
        }
    }
}
