/*
 * SingleOnSubscribe that captures an album name, a type, a list of ids and the upload, network,
 * database and logging collaborators. On subscription it passes all of them, with the emitter, to
 * OperationCreateAlbumKt.createAlbumAndEmit. The emitter is the only path back to the subscriber,
 * so that helper produces the value or error. Subscribing twice calls the helper twice with the
 * same stored arguments.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.upload.UploadManager;
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import java.util.List;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class CreateAlbumOperation implements SingleOnSubscribe {
    /**
     * Raw List passed through unchanged; what its elements are is up to createAlbumAndEmit.
     */
    public final List ids;

    public final String name;

    public final AlbumItem.AlbumType type;

    public final UploadManager uploadManager;

    public final AlbumsNetworkRepository networkRepository;

    public final AlbumsDatabaseRepository databaseRepository;

    public final TargetLogger logger;

    /**
     * Parameters are copied to fields without checks, so null values reach the helper as they are.
     */
    public CreateAlbumOperation(String name, AlbumItem.AlbumType type, List ids, UploadManager uploadManager, AlbumsNetworkRepository networkRepository, AlbumsDatabaseRepository databaseRepository, TargetLogger logger) {
        this.ids = ids;
        this.logger = logger;
        this.name = name;
        this.type = type;
        this.uploadManager = uploadManager;
        this.networkRepository = networkRepository;
        this.databaseRepository = databaseRepository;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // The helper's argument order differs from the constructor's: ids and logger come first
        // here.
        OperationCreateAlbumKt.createAlbumAndEmit(this.ids, this.logger, this.name, this.type, this.uploadManager, this.networkRepository, this.databaseRepository, emitter);
    }
}
