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
        Map map = this.buffer;
        // Kinds 0 to 3 each remove a different operation from the buffer, and any other value
        // removes the fetch-shared-link entry. All branches act on the same map.
        switch (this.kind) {
            case 0:
                OperationDeleteAlbumsKt.removeDeleteAlbumsOperation(map);
                return;
            case 1:
                OperationFetchAlbumsKt.removeFetchAlbumsOperation(map);
                return;
            case 2:
                OperationFetchSeasonalAlbumsKt.removeOperation(map);
                return;
            case 3:
                OperationDeleteSharedLinksKt.removeSharedLinksOperation(map);
                return;
            default:
                OperationFetchSharedLinkKt.removeFetchSharedLinkOperation(map);
                return;
        }
    }
}
