/*
 * Action that hands a shared operation buffer Map to one of three helpers chosen by kind: edit
 * album (0), open shared link (1), or share photos for any other value. It carries no album id, so
 * each helper works from the Map alone.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.features.share.operations.OperationOpenSharedLinkKt;
import com.evsatro.cloudikephotos.features.share.operations.OperationSharePhotosKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class AlbumShareTask implements Action {
    // Selects the branch taken in run()
    public final int kind;

    public final Map buffer;

    public AlbumShareTask(Map buffer, int kind) {
        this.kind = kind;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        // Any value other than 0 and 1, such as 2 or 7, selects the share-photos helper.
        switch (this.kind) {
            case 0:
                OperationEditAlbumKt.removeEditAlbumOperation(this.buffer);
                return;
            case 1:
                OperationOpenSharedLinkKt.removeSharedLinkFromBuffer(this.buffer);
                return;
            default:
                OperationSharePhotosKt.removeSharePhotosOperation(this.buffer);
                return;
        }
    }
}
