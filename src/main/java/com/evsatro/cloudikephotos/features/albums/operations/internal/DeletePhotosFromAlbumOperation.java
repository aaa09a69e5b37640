/*
 * Wraps removing photos from an album as an RxJava Completable source. The constructor stores the
 * album id, the photo ids, both album repositories and a logger. subscribe forwards them, with the
 * emitter, to runDeletePhotosFromAlbum, which does the work and signals the result.
 */
package com.evsatro.cloudikephotos.features.albums.operations.internal;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import java.util.List;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class DeletePhotosFromAlbumOperation implements CompletableOnSubscribe {
    public final AlbumsDatabaseRepository databaseRepository;
    public final String albumId;
    public final AlbumsNetworkRepository networkRepository;
    public final TargetLogger logger;
    public final List photoIds;

    public DeletePhotosFromAlbumOperation(
            String albumId,
            List photoIds,
            AlbumsNetworkRepository albumsNetworkRepository,
            AlbumsDatabaseRepository albumsDatabaseRepository,
            TargetLogger targetLogger) {
        this.databaseRepository = albumsDatabaseRepository;
        this.albumId = albumId;
        this.networkRepository = albumsNetworkRepository;
        this.logger = targetLogger;
        this.photoIds = photoIds;
    }

    /**
     * This is invoked once per subscriber, so each subscription repeats the deletion. The method
     * never calls the emitter itself.
     */
    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // The fields are final, so copying them into locals changes nothing; the callee receives
        // the same references it would read from the fields. Argument order is logger, photos,
        // database repository, album id, network repository, emitter.
        AlbumsDatabaseRepository localRepository = this.databaseRepository;
        String localizedAlbumId = this.albumId;
        AlbumsNetworkRepository networkRepository = this.networkRepository;
        TargetLogger logger = this.logger;
        List photos = this.photoIds;
        DeletePhotosFromAlbumLocallyKt.runDeletePhotosFromAlbum(
                logger, photos, localRepository, localizedAlbumId, networkRepository, emitter);
    }
}
