/*
 * Runs one of two shared-link tasks for an album as an RxJava Single source: editing its link
 * settings or sharing it. Both tasks take the same inputs: a link configuration, a logger, the
 * share database repository, an album id and the share network repository. Because of that, the
 * fields are typed and no casts are needed. Only kind differs, and subscribe passes the same
 * fields in the same order to whichever function kind selects.
 */
package com.evsatro.cloudikephotos.features.share.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class SharedLinkOperation implements SingleOnSubscribe {
    // 0 edits the shared link, 1 shares the album
    public final int kind;
    public final SharedLinkItem.Configuration configuration;
    public final TargetLogger logger;
    public final ShareDatabaseRepository databaseRepository;
    public final String albumId;
    public final ShareNetworkRepository networkRepository;

    /**
     * This constructor is private, so kind can only take the two values the public constructors
     * pass.
     */
    private SharedLinkOperation(
            int kind,
            SharedLinkItem.Configuration configuration,
            TargetLogger targetLogger,
            ShareDatabaseRepository shareDatabaseRepository,
            String albumId,
            ShareNetworkRepository shareNetworkRepository) {
        this.kind = kind;
        this.configuration = configuration;
        this.logger = targetLogger;
        this.databaseRepository = shareDatabaseRepository;
        this.albumId = albumId;
        this.networkRepository = shareNetworkRepository;
    }

    /**
     * Selects kind 1. It has the same parameter types as the other public constructor, and only
     * the logger's position tells the two apart: second here, last there. Moving that argument at
     * a call site therefore switches which operation runs.
     */
    public SharedLinkOperation(
            SharedLinkItem.Configuration configuration,
            TargetLogger targetLogger,
            ShareDatabaseRepository shareDatabaseRepository,
            String albumId,
            ShareNetworkRepository shareNetworkRepository) {
        this(1, configuration, targetLogger, shareDatabaseRepository, albumId, shareNetworkRepository);
    }

    public SharedLinkOperation(
            SharedLinkItem.Configuration configuration,
            ShareDatabaseRepository shareDatabaseRepository,
            String albumId,
            ShareNetworkRepository shareNetworkRepository,
            TargetLogger targetLogger) {
        this(0, configuration, targetLogger, shareDatabaseRepository, albumId, shareNetworkRepository);
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        switch (this.kind) {
            case 0:
                OperationEditSharedLinkKt.runEditSharedLink(
                        this.configuration,
                        this.logger,
                        this.databaseRepository,
                        this.albumId,
                        this.networkRepository,
                        emitter);
                return;
            // Reached for kind 1, the only other value kind can hold.
            default:
                OperationShareAlbumKt.shareAlbumSubscribe(
                        this.configuration,
                        this.logger,
                        this.databaseRepository,
                        this.albumId,
                        this.networkRepository,
                        emitter);
                return;
        }
    }
}
