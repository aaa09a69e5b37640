/*
 * CompletableOnSubscribe that passes an album id, both album repositories, the logger and the
 * emitter to OperationFetchAlbumContentKt.runFetchAlbumContent. Each subscription starts a
 * separate run with the same stored values. Completion or error is signalled by the helper through
 * the emitter.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class FetchAlbumContentOperation implements CompletableOnSubscribe {
    public final TargetLogger logger;

    public final AlbumsDatabaseRepository databaseRepository;

    /**
     * The album id is stored as given and is not validated here.
     */
    public final String id;

    public final AlbumsNetworkRepository networkRepository;

    public FetchAlbumContentOperation(String id, AlbumsNetworkRepository networkRepository, AlbumsDatabaseRepository databaseRepository, TargetLogger logger) {
        this.logger = logger;
        this.databaseRepository = databaseRepository;
        this.id = id;
        this.networkRepository = networkRepository;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        OperationFetchAlbumContentKt.runFetchAlbumContent(this.logger, this.databaseRepository, this.id, this.networkRepository, emitter);
    }
}
