/*
 * Adapts two upload entry points to RxJava's CompletableOnSubscribe. On subscribe, kind decides
 * whether the emitter goes to UploadManagerImpl's force-upload routine or to UploaderOld's
 * single-item routine. owner and payload are untyped and are cast inside each branch, so the
 * constructor's arguments must match the kind.
 */
package com.evsatro.cloudikephotos.core.upload;

import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem;
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderOld;

import java.util.List;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class UploadSubscription implements CompletableOnSubscribe {
    // Selects the branch taken in subscribe()
    public final int kind;

    /**
     * Cast to UploadManagerImpl when kind is 0 and to UploaderOld otherwise; a mismatched object
     * throws ClassCastException at subscribe time.
     */
    public final Object owner;

    /**
     * A List for kind 0 and an UploaderItem otherwise.
     */
    public final Object payload;

    public UploadSubscription(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // Any kind other than 0, such as 1 or -1, falls to the UploaderOld branch.
        switch (this.kind) {
            case 0:
                UploadManagerImpl.subscribeForceUpload((UploadManagerImpl) this.owner, (List) this.payload, emitter);
                return;
            default:
                UploaderOld.runUploadOnEmitter((UploaderOld) this.owner, (UploaderItem) this.payload, emitter);
                return;
        }
    }
}
