package com.evsatro.cloudikephotos.core.timeline.scanlocal;

import android.os.CancellationSignal;

import io.reactivex.functions.Cancellable;

/**
 * Pairs a cancellation signal with a kind so one class can route cancel() to either of two scan
 * helpers.
 */
public final class MediaScanCanceller implements Cancellable {
    public final CancellationSignal signal;

    // Selects the branch taken in cancel()
    public final int kind;

    public MediaScanCanceller(CancellationSignal signal, int kind) {
        this.kind = kind;
        this.signal = signal;
    }

    @Override
    public final void cancel() {
        // Kind 0 serves the MediaRepoOnSubs30 query and any other value the bucket scan; both
        // cancel the same signal.
        switch (this.kind) {
            case 0:
                this.signal.cancel();
                return;
            default:
                this.signal.cancel();
                return;
        }
    }
}
