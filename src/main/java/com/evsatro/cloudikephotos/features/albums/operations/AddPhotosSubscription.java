/*
 * Captures everything needed to add remote media to an album as a SingleOnSubscribe. Nothing runs
 * at construction. On subscription, all six fields and the emitter go to
 * OperationAddPhotosKt.addPhotosToAlbumAndEmit, which gets the emitter so it can report the
 * result. Each subscription repeats that call with the same captured arguments.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.upload.UploadManager;
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import java.util.List;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class AddPhotosSubscription implements SingleOnSubscribe {
    /**
     * Raw List whose element type is not checked here; it is passed on exactly as stored.
     */
    public final List remoteMediaIds;

    public final String albumId;

    public final UploadManager uploadManager;

    public final AlbumsNetworkRepository networkRepository;

    public final AlbumsDatabaseRepository databaseRepository;

    public final TargetLogger logger;

    /**
     * Arguments are stored unchanged. The parameter order here differs from the order used in
     * subscribe(), so match arguments by name rather than by position when editing either call.
     */
    public AddPhotosSubscription(String albumId, List remoteMediaIds, UploadManager uploadManager, AlbumsNetworkRepository networkRepository, AlbumsDatabaseRepository databaseRepository, TargetLogger logger) {
        this.remoteMediaIds = remoteMediaIds;
        this.logger = logger;
        this.databaseRepository = databaseRepository;
        this.albumId = albumId;
        this.uploadManager = uploadManager;
        this.networkRepository = networkRepository;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // The argument order follows addPhotosToAlbumAndEmit's parameters, not the order in which
        // the fields are declared.
        OperationAddPhotosKt.addPhotosToAlbumAndEmit(this.remoteMediaIds, this.logger, this.databaseRepository, this.albumId, this.uploadManager, this.networkRepository, emitter);
    }
}
