/*
 * Action whose single untyped target is cast according to kind. For kinds 0, 1 and 2 the target is
 * a Map passed to the create-album, fetch-album-content or share-album helper. For any other kind
 * it is a FileUploader passed to FileUploader.stopExecutorTask. A target of the wrong type throws
 * ClassCastException only when run() executes.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikefiles.core.upload.FileUploader;
import com.evsatro.cloudikephotos.features.share.operations.OperationShareAlbumKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class AlbumTaskRunnable implements Action {
    // Selects the branch taken in run()
    public final int kind;

    /**
     * A Map for kinds 0 to 2 and a FileUploader otherwise.
     */
    public final Object target;

    public AlbumTaskRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                OperationCreateAlbumKt.removeCreateAlbumOperation((Map) obj);
                return;
            case 1:
                OperationFetchAlbumContentKt.removeFetchAlbumContentOperation((Map) obj);
                return;
            case 2:
                OperationShareAlbumKt.removeOperation((Map) obj);
                return;
            default:
                FileUploader.stopExecutorTask((FileUploader) obj);
                return;
        }
    }
}
