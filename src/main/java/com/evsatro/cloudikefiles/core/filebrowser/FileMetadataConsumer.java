/*
 * Passes a value from a reactive source, together with a target object fixed at construction, to
 * one of two static handlers. Code 0 reads the target as a String and the value as FileMetadata
 * for FetchItemContent. Any other code reads the target as a WorkerManager and the value as a
 * network state.
 */
package com.evsatro.cloudikefiles.core.filebrowser;

import com.evsatro.cloudikefiles.core.offline.WorkerManager;
import com.evsatro.cloudikefiles.rest.dto.FileMetadata;
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs;

import reactive.ValueConsumer;

public final class FileMetadataConsumer implements ValueConsumer {
    public final Object target;

    public final int type;

    public FileMetadataConsumer(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // The type code controls how both target and value are cast, so a consumer built with the
        // wrong pairing fails with ClassCastException on its first value.
        switch (this.type) {
            case 0:
                FetchItemContent.onItemFetched((String) this.target, (FileMetadata) value);
                return;
            default:
                WorkerManager.onNetworkState((WorkerManager) this.target, (NetworkStateOnSubs.NetworkState) value);
                return;
        }
    }
}
