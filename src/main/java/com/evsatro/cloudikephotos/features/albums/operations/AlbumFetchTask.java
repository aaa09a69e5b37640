/*
 * Action that passes a shared operation buffer Map to one of five helpers chosen by kind: delete
 * albums (0), fetch albums (1), fetch seasonal albums (2), delete shared links (3), and fetch
 * shared link for any other value. The field holds the caller's own Map object, so the helper
 * receives that same buffer.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.features.share.operations.OperationDeleteSharedLinksKt;
import com.evsatro.cloudikephotos.features.share.operations.OperationFetchSharedLinkKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class AlbumFetchTask implements Action {
    // Selects the branch taken in run()
    public final int kind;

    public final Map buffer;

    public AlbumFetchTask(Map buffer, int kind) {
        this.kind = kind;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        // Values above 3, and any negative value, all land in the default branch.
        switch (this.kind) {
            case 0:
                OperationDeleteAlbumsKt.removeDeleteAlbumsOperation(this.buffer);
                return;
            case 1:
                OperationFetchAlbumsKt.removeFetchAlbumsOperation(this.buffer);
                return;
            case 2:
                OperationFetchSeasonalAlbumsKt.removeOperation(this.buffer);
                return;
            case 3:
                OperationDeleteSharedLinksKt.removeSharedLinksOperation(this.buffer);
                return;
            default:
                OperationFetchSharedLinkKt.removeFetchSharedLinkOperation(this.buffer);
                return;
        }
    }
}
