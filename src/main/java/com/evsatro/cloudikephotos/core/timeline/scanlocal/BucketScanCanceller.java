package com.evsatro.cloudikephotos.core.timeline.scanlocal;

import android.os.CancellationSignal;

import xd.d;

public final class BucketScanCanceller implements d {
    public final CancellationSignal signal;

    // Selects the branch taken in cancel()
    public final int kind;

    public BucketScanCanceller(CancellationSignal cancellationSignal, int i) {
        this.kind = i;
        this.signal = cancellationSignal;
    }

    @Override
    public final void cancel() {
        CancellationSignal cancellationSignal = this.signal;
        // Only kind 0 reaches MediaRepoOnSubsOld. Every other kind, including negatives, cancels
        // through cancelScanBuckets30 with the same signal.
        switch (kind) {
            case 0:
                MediaRepoOnSubsOld.cancelSignal(cancellationSignal);
                return;
            default:
                BucketScanOnSubs.cancelScanBuckets30(cancellationSignal);
                return;
        }
    }
}
