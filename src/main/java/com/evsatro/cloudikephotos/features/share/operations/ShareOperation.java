/*
 * Runs one of two sharing tasks as an RxJava Single source: opening a shared link into album data,
 * or sharing a list of photos. Each constructor fixes kind and packs its inputs into four Object
 * slots, plus the share network repository and the logger. Every field is assigned in both
 * constructors. subscribe switches on kind, casts the slots back to the types that constructor
 * stored, and forwards them with the emitter.
 */
package com.evsatro.cloudikephotos.features.share.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.Albums;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import java.util.List;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class ShareOperation implements SingleOnSubscribe {
    // 0 opens a shared link, 1 shares photos
    public final int kind;
    public final TargetLogger logger;
    /**
     * The slots change type with kind. For example, fourthArgument is an AlbumsNetworkRepository
     * for kind 0 but a ShareDatabaseRepository for kind 1. Reordering the stores in a constructor
     * without matching the casts in subscribe fails with ClassCastException only once someone
     * subscribes.
     */
    public final Object firstArgument;
    public final ShareNetworkRepository networkRepository;
    public final Object secondArgument;
    public final Object fourthArgument;
    public final Object thirdArgument;

    /**
     * Kind 0 layout: first holds the albums database repository, second sharedLinkId, third
     * password and fourth the albums network repository.
     */
    public ShareOperation(
            String sharedLinkId,
            String password,
            ShareNetworkRepository shareNetworkRepository,
            AlbumsNetworkRepository albumsNetworkRepository,
            AlbumsDatabaseRepository albumsDatabaseRepository,
            TargetLogger targetLogger) {
        this.kind = 0;
        this.logger = targetLogger;
        this.firstArgument = albumsDatabaseRepository;
        this.networkRepository = shareNetworkRepository;
        this.secondArgument = sharedLinkId;
        this.fourthArgument = albumsNetworkRepository;
        this.thirdArgument = password;
    }

    /**
     * Kind 1 layout: first holds the link configuration, second the albums object, third the photo
     * list and fourth the share database repository.
     */
    public ShareOperation(
            List photos,
            SharedLinkItem.Configuration configuration,
            Albums albums,
            ShareNetworkRepository shareNetworkRepository,
            ShareDatabaseRepository shareDatabaseRepository,
            TargetLogger targetLogger) {
        this.kind = 1;
        this.firstArgument = configuration;
        this.secondArgument = albums;
        this.thirdArgument = photos;
        this.logger = targetLogger;
        this.fourthArgument = shareDatabaseRepository;
        this.networkRepository = shareNetworkRepository;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        switch (this.kind) {
            case 0:
                // sharedLinkId goes before the albums network repository and password after it, so
                // the two strings keep their constructor order.
                OperationOpenSharedLinkKt.loadSharedAlbum(
                        this.logger,
                        (AlbumsDatabaseRepository) this.firstArgument,
                        this.networkRepository,
                        (String) this.secondArgument,
                        (AlbumsNetworkRepository) this.fourthArgument,
                        (String) this.thirdArgument,
                        emitter);
                return;
            // Reached for kind 1. The slots are passed in slot order, with the logger placed
            // between the photo list and the database repository.
            default:
                OperationSharePhotosKt.subscribeSharePhotos(
                        (SharedLinkItem.Configuration) this.firstArgument,
                        (Albums) this.secondArgument,
                        (List) this.thirdArgument,
                        this.logger,
                        (ShareDatabaseRepository) this.fourthArgument,
                        this.networkRepository,
                        emitter);
                return;
        }
    }
}
