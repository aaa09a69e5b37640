package com.evsatro.cloudikephotos.core.timeline.scanbackend;

import java.util.concurrent.Callable;

import io.reactivex.Completable;

/**
 * Defers building the scan chain until call() runs and passes createNew through unchanged. Nothing is
 * built at construction.
 */
public final class BackendScanCallable implements Callable<Completable> {
    public final BackendScanInternal backendScanInternal;
    public final boolean createNew;

    public BackendScanCallable(BackendScanInternal backendScanInternal, boolean createNew) {
        this.backendScanInternal = backendScanInternal;
        this.createNew = createNew;
    }

    @Override // java.util.concurrent.Callable
    public final Completable call() {
        return this.backendScanInternal.createScanChain(this.createNew);
    }
}
