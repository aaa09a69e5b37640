/*
 * Action that passes an album id and the shared operation buffer to one of two helpers: kind 0
 * uses OperationDeletePhotosKt.removeDeletePhotosOperation, and any other kind uses
 * DeletePhotosFromAlbumLocallyKt.removeOperationFromBuffer. Its constructor order is the same as
 * AlbumLocalTask's.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.features.albums.operations.internal.DeletePhotosFromAlbumLocallyKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class DeletePhotosTask implements Action {
    // Selects the branch taken in run()
    public final int kind;

    public final Map buffer;

    public final String albumId;

    public DeletePhotosTask(int kind, String albumId, Map buffer) {
        this.kind = kind;
        this.buffer = buffer;
        this.albumId = albumId;
    }

    @Override
    public final void run() {
        // Only kind 0 is singled out, and every other value takes the default branch.
        switch (this.kind) {
            case 0:
                OperationDeletePhotosKt.removeDeletePhotosOperation(this.albumId, this.buffer);
                return;
            default:
                DeletePhotosFromAlbumLocallyKt.removeOperationFromBuffer(this.albumId, this.buffer);
                return;
        }
    }
}
