/*
 * CompletableOnSubscribe that serves two deletions with one shape. Kind 0 runs
 * OperationDeleteAlbumsKt.deleteAlbumsAndEmit with album repositories, and any other kind runs
 * OperationDeleteSharedLinksKt.runDeleteSharedLinks with share repositories. The repositories are
 * stored as Object and cast on subscribe, so the pair passed to the constructor must belong to the
 * same feature as the kind. Completion or error reaches the subscriber only through the emitter
 * handed to the helper.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;
import com.evsatro.cloudikephotos.features.share.operations.OperationDeleteSharedLinksKt;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import java.util.List;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class DeleteAlbumsOrLinksOperation implements CompletableOnSubscribe {
    // Selects the branch taken in subscribe()
    public final int kind;

    public final TargetLogger logger;

    /**
     * Raw List of ids, passed to whichever helper kind selects.
     */
    public final List ids;

    /**
     * An AlbumsDatabaseRepository for kind 0 and a ShareDatabaseRepository otherwise; a mismatch
     * throws ClassCastException inside subscribe().
     */
    public final Object databaseRepository;

    /**
     * An AlbumsNetworkRepository for kind 0 and a ShareNetworkRepository otherwise.
     */
    public final Object networkRepository;

    public DeleteAlbumsOrLinksOperation(TargetLogger logger, List ids, Object databaseRepository, Object networkRepository, int kind) {
        this.kind = kind;
        this.logger = logger;
        this.ids = ids;
        this.databaseRepository = databaseRepository;
        this.networkRepository = networkRepository;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // Kind 1, or any other non-zero value, takes the shared-link branch.
        switch (this.kind) {
            case 0:
                OperationDeleteAlbumsKt.deleteAlbumsAndEmit(this.logger, this.ids, (AlbumsDatabaseRepository) this.databaseRepository, (AlbumsNetworkRepository) this.networkRepository, emitter);
                return;
            default:
                OperationDeleteSharedLinksKt.runDeleteSharedLinks(this.logger, this.ids, (ShareDatabaseRepository) this.databaseRepository, (ShareNetworkRepository) this.networkRepository, emitter);
                return;
        }
    }
}
