/*
 * Packs one of two callback targets into a single RxJava Consumer, chosen by kind. Kind 0 forwards
 * the value as a Throwable, with owner as LibraryPhotoRepositoryImpl and state as AtomicBoolean,
 * to LibraryPhotoRepositoryImpl.onLoadingFailed. Any other kind goes to
 * ForceUploadMonitorOperation.onNoInternetTimeout.
 */
package com.evsatro.cloudikecleaner.repository.photo;

import com.evsatro.cloudikephotos.core.upload.operations.ForceUploadMonitorOperation;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.SingleEmitter;
import io.reactivex.functions.Consumer;

public final class DispatchingConsumer implements Consumer {
    public final int kind;
    public final Object owner;
    public final Object state;

    /**
     * The constructor takes owner, kind, state, which is not the field order. The casts in accept
     * throw ClassCastException if owner and state do not match the types that kind selects.
     */
    public DispatchingConsumer(Object owner, int kind, Object state) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object value) {
        int kind = this.kind;
        Object state = this.state;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                LibraryPhotoRepositoryImpl.onLoadingFailed((LibraryPhotoRepositoryImpl) owner, (AtomicBoolean) state, (Throwable) value);
                return;
            // Every kind other than 0 lands here and expects a SingleEmitter state and a Long
            // value.
            default:
                ForceUploadMonitorOperation.onNoInternetTimeout((ForceUploadMonitorOperation) owner, (SingleEmitter) state, (Long) value);
                return;
        }
    }
}
