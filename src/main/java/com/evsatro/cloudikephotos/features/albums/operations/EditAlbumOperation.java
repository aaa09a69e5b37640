/*
 * SingleOnSubscribe that holds an album id, a new name, a type, the album repositories and a
 * logger. On each subscription it forwards all of them, with the emitter, to
 * OperationEditAlbumKt.emitEditAlbum. No work happens at construction; the helper runs on the
 * thread that subscribes. The Single's value or error is whatever the helper pushes through the
 * emitter.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class EditAlbumOperation implements SingleOnSubscribe {
    public final TargetLogger logger;

    public final String id;

    public final AlbumItem.AlbumType type;

    public final AlbumsDatabaseRepository databaseRepository;

    public final String name;

    public final AlbumsNetworkRepository networkRepository;

    /**
     * The constructor order (id, name, type, network, database, logger) differs from the helper's,
     * so keep arguments straight by name.
     */
    public EditAlbumOperation(String id, String name, AlbumItem.AlbumType type, AlbumsNetworkRepository networkRepository, AlbumsDatabaseRepository databaseRepository, TargetLogger logger) {
        this.logger = logger;
        this.id = id;
        this.type = type;
        this.databaseRepository = databaseRepository;
        this.name = name;
        this.networkRepository = networkRepository;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // The helper takes the logger first and takes the name after the database repository.
        OperationEditAlbumKt.emitEditAlbum(this.logger, this.id, this.type, this.databaseRepository, this.name, this.networkRepository, emitter);
    }
}
