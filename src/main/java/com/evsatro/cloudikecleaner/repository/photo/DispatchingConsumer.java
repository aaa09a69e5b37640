package com.evsatro.cloudikecleaner.repository.photo;

import com.evsatro.cloudikephotos.core.upload.operations.ForceUploadMonitorOperation;

import java.util.concurrent.atomic.AtomicBoolean;

import sd.Subscription;

import xd.Consumer;

/**
 * One Consumer serves two callbacks, chosen by kind. Owner, state and value must have the types
 * that branch casts to.
 */
public final class DispatchingConsumer implements Consumer {
    public final int kind;
    public final Object owner;
    public final Object state;

    public DispatchingConsumer(Object owner, int kind, Object state) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    @Override // xd.Consumer
    public final void accept(Object value) {
        int kind = this.kind;
        Object state = this.state;
        Object owner = this.owner;
        switch (kind) {
            // Kind 0 is a loading failure: the value must be a Throwable and the state an
            // AtomicBoolean.
            case 0:
                LibraryPhotoRepositoryImpl.onLoadingFailed((LibraryPhotoRepositoryImpl) owner, (AtomicBoolean) state, (Throwable) value);
                return;
            // Every kind other than 0 lands here and expects a Subscription state and a Long
            // value.
            default:
                ForceUploadMonitorOperation.onNoInternetTimeout((ForceUploadMonitorOperation) owner, (Subscription) state, (Long) value);
                return;
        }
    }
}
