/*
 * Wraps adding photos to an album as an RxJava Completable source. The constructor captures the
 * album id, the photo ids, both album repositories and a logger. subscribe hands all of them, with
 * the emitter, to emitAddPhotos.
 */
package com.evsatro.cloudikephotos.features.albums.operations.internal;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import java.util.List;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class AddPhotosToAlbumOperation implements CompletableOnSubscribe {
    public final TargetLogger logger;
    public final List photoIds;
    public final AlbumsDatabaseRepository databaseRepository;
    public final String albumId;
    public final AlbumsNetworkRepository networkRepository;

    public AddPhotosToAlbumOperation(
            String albumId,
            List photoIds,
            AlbumsNetworkRepository albumsNetworkRepository,
            AlbumsDatabaseRepository albumsDatabaseRepository,
            TargetLogger targetLogger) {
        this.logger = targetLogger;
        this.photoIds = photoIds;
        this.databaseRepository = albumsDatabaseRepository;
        this.albumId = albumId;
        this.networkRepository = albumsNetworkRepository;
    }

    /**
     * This runs again for each subscription, because Completable.create calls subscribe once per
     * subscriber. The emitter is passed on untouched, so completion and errors are signalled
     * inside emitAddPhotos and not here. Arguments follow the callee's order (logger first,
     * emitter last), not the constructor's order.
     */
    @Override
    public final void subscribe(CompletableEmitter emitter) {
        AddPhotosToAlbumKt.emitAddPhotos(
                this.logger,
                this.photoIds,
                this.databaseRepository,
                this.albumId,
                this.networkRepository,
                emitter);
    }
}
