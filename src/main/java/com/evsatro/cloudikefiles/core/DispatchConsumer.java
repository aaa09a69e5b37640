/*
 * Routes the value given to accept() to one of four static handlers, chosen by kind. The stored
 * target is the first argument and the value is cast to the type that handler expects.
 */
package com.evsatro.cloudikefiles.core;

import app.version.d;

import com.evsatro.cloudikefiles.core.cache.Cache;
import com.evsatro.cloudikefiles.core.filebrowser.search.SearchContentOnSubs;
import com.evsatro.cloudikefiles.rest.dto.FileMetadata;
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs;
import com.evsatro.cloudikephotos.core.upload.controller.UploadControllerImpl;

import java.util.List;

import sd.p_2;

import xd.e_2;

public final class DispatchConsumer implements e_2 {
    // selects which call accept() makes
    public final int kind;
    /**
     * The receiver passed to the chosen handler. Its runtime type must match the kind, or the cast
     * in accept() throws ClassCastException.
     */
    public final Object target;

    public DispatchConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // xd.e_2
    public final void accept(Object value) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                FileManager.onNetworkStateChanged((FileManager) target, (NetworkStateOnSubs.NetworkState) value);
                return;
            case 1:
                Cache.clearDeletedCache((Cache) target, (FileMetadata) value);
                return;
            case 2:
                SearchContentOnSubs.emitList((p_2) target, (List) value);
                return;
            // Any kind other than 0, 1 or 2, for example 3 or 9, lands here. The target must then
            // be an UploadControllerImpl and the value must fit refreshStatus.
            default:
                UploadControllerImpl.refreshStatus((UploadControllerImpl) target, (d) value);
                return;
        }
    }
}
