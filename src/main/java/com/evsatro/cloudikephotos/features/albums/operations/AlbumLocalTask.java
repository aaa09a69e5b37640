/*
 * Action that passes an album id and the shared operation buffer to one of two helpers: kind 0
 * uses OperationAddPhotosKt.removeFromBuffer, and any other kind uses
 * DeleteAlbumLocallyKt.removeOperationFromBuffer.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.features.albums.operations.internal.DeleteAlbumLocallyKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class AlbumLocalTask implements Action {
    // Selects the branch taken in run()
    public final int kind;

    public final Map buffer;

    public final String albumId;

    /**
     * The parameter order here is (kind, albumId, buffer), unlike AlbumFetchTask's (buffer, kind),
     * so check it at call sites.
     */
    public AlbumLocalTask(int kind, String albumId, Map buffer) {
        this.kind = kind;
        this.buffer = buffer;
        this.albumId = albumId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OperationAddPhotosKt.removeFromBuffer(this.albumId, this.buffer);
                return;
            default:
                DeleteAlbumLocallyKt.removeOperationFromBuffer(this.albumId, this.buffer);
                return;
        }
    }
}
