package com.evsatro.cloudikephotos.core.timeline.scanlocal;

import android.os.CancellationSignal;

import xd.d;

/**
 * Pairs a cancellation signal with a kind so one class can route cancel() to either of two scan
 * helpers.
 */
public final class MediaScanCanceller implements d {
    public final CancellationSignal signal;

    // Selects the branch taken in cancel()
    public final int kind;

    public MediaScanCanceller(CancellationSignal cancellationSignal, int i) {
        this.kind = i;
        this.signal = cancellationSignal;
    }

    @Override
    public final void cancel() {
        int i = this.kind;
        CancellationSignal cancellationSignal = this.signal;
        // Kind 0 goes to MediaRepoOnSubs30. Any other value, not just 1, falls to the bucket scan
        // helper.
        switch (i) {
            case 0:
                MediaRepoOnSubs30.cancelSignal(cancellationSignal);
                return;
            default:
                BucketScanOnSubs.cancelScanBuckets29(cancellationSignal);
                return;
        }
    }
}
