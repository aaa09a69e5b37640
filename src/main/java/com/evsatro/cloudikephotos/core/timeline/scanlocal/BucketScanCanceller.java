package com.evsatro.cloudikephotos.core.timeline.scanlocal;

import android.os.CancellationSignal;

import io.reactivex.functions.Cancellable;

public final class BucketScanCanceller implements Cancellable {
    public final CancellationSignal signal;

    // Selects the branch taken in cancel()
    public final int kind;

    public BucketScanCanceller(CancellationSignal signal, int kind) {
        this.kind = kind;
        this.signal = signal;
    }

    @Override
    public final void cancel() {
        // Kind 0 serves the MediaRepoOnSubsOld query and any other kind the bucket scan; both
        // cancel the same signal.
        switch (kind) {
            case 0:
                this.signal.cancel();
                return;
            default:
                this.signal.cancel();
                return;
        }
    }
}
