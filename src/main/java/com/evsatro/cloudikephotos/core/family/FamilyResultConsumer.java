/*
 * A single Rx Consumer that dispatches on kind to one of three static handlers, casting the stored
 * first and second objects and the accepted value to the types each handler needs. Kind 0 passes a
 * response to Operations.removeFamilyMemberFromDb, kind 1 passes a Throwable to
 * UploaderWorker.onUploadError, and any other kind passes a Long to
 * ProvideUploaderItemOperation.logProvidedItem.
 */
package com.evsatro.cloudikephotos.core.family;

import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem;
import com.evsatro.cloudikephotos.core.upload.launcher.UploaderWorker;
import com.evsatro.cloudikephotos.core.upload.operations.ProvideUploaderItemOperation;
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.functions.Consumer;

import retrofit2.Response;

public final class FamilyResultConsumer implements Consumer {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Arguments come in the order first, kind, second; the types of first and second must fit the
     * kind, or the casts in accept throw ClassCastException.
     */
    public FamilyResultConsumer(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object value) {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        // The accepted value is a retrofit Response for kind 0 and a Throwable for kind 1. Any
        // other kind receives a Long.
        switch (kind) {
            case 0:
                Operations.removeFamilyMemberFromDb((Operations) first, (FamilyMemberItem) second, (Response) value);
                return;
            case 1:
                UploaderWorker.onUploadError((AtomicInteger) first, (UploaderWorker) second, (Throwable) value);
                return;
            default:
                ProvideUploaderItemOperation.logProvidedItem((TargetLogger) first, (ProvideUploaderItemOperation) second, (Long) value);
                return;
        }
    }
}
