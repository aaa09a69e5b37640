/*
 * CompletableOnSubscribe shared by two album fetches that need the same logger and repositories:
 * kind 0 runs OperationFetchAlbumsKt.runFetchAlbums, and any other kind runs
 * OperationFetchSeasonalAlbumsKt.fetchSeasonalAlbumsToDatabase. Unlike the Object-typed
 * operations, both branches take the same typed fields, so no cast is needed and kind alone
 * decides the helper.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class FetchAlbumsOperation implements CompletableOnSubscribe {
    // Selects the branch taken in subscribe()
    public final int kind;

    public final TargetLogger logger;

    public final AlbumsNetworkRepository networkRepository;

    public final AlbumsDatabaseRepository databaseRepository;

    public FetchAlbumsOperation(TargetLogger targetLogger, AlbumsNetworkRepository albumsNetworkRepository, AlbumsDatabaseRepository albumsDatabaseRepository, int kind) {
        this.kind = kind;
        this.logger = targetLogger;
        this.networkRepository = albumsNetworkRepository;
        this.databaseRepository = albumsDatabaseRepository;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // Kind 1, or any other non-zero value, chooses the seasonal helper; both helpers receive
        // identical arguments in the same order.
        switch (this.kind) {
            case 0:
                OperationFetchAlbumsKt.runFetchAlbums(this.logger, this.networkRepository, this.databaseRepository, emitter);
                return;
            default:
                OperationFetchSeasonalAlbumsKt.fetchSeasonalAlbumsToDatabase(this.logger, this.networkRepository, this.databaseRepository, emitter);
                return;
        }
    }
}
