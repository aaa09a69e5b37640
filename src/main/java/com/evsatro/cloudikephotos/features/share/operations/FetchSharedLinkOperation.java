/*
 * Wraps fetching an album's shared link as an RxJava Single source: the constructor stores a
 * logger, both share repositories and the album id, and subscribe forwards them with the emitter
 * to runFetchSharedLink.
 */
package com.evsatro.cloudikephotos.features.share.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class FetchSharedLinkOperation implements SingleOnSubscribe {
    public final TargetLogger logger;
    public final ShareDatabaseRepository databaseRepository;
    public final String albumId;
    public final ShareNetworkRepository networkRepository;

    public FetchSharedLinkOperation(
            TargetLogger targetLogger,
            ShareDatabaseRepository shareDatabaseRepository,
            ShareNetworkRepository shareNetworkRepository,
            String albumId) {
        this.logger = targetLogger;
        this.databaseRepository = shareDatabaseRepository;
        this.albumId = albumId;
        this.networkRepository = shareNetworkRepository;
    }

    /**
     * This is invoked once per subscriber. The method never touches the emitter, so the success
     * value or the error comes from runFetchSharedLink.
     */
    @Override
    public final void subscribe(SingleEmitter emitter) {
        OperationFetchSharedLinkKt.runFetchSharedLink(
                this.logger, this.databaseRepository, this.albumId, this.networkRepository, emitter);
    }
}
