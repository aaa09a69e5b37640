/*
 * SingleOnSubscribe that serves three operations through generic fields, with kind fixed by
 * whichever constructor is called: the delete-photos helper (0), the edit-collaborator helper (1)
 * and the open-shared-link helper (2). Each constructor stores its arguments into target, extra
 * and networkRepository in its own way, and subscribe() casts them back by kind. A field's type
 * therefore depends entirely on the constructor used. The emitter passed to each helper is how the
 * Single's result reaches the subscriber.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository;
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository;
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem;
import com.evsatro.cloudikephotos.features.share.operations.OperationEditCollaboratorKt;
import com.evsatro.cloudikephotos.features.share.operations.OperationOpenSharedLinkKt;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import java.util.List;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class ShareOperationSubscription implements SingleOnSubscribe {
    // Selects the branch taken in subscribe(); set by the constructor used
    public final int kind;

    /**
     * A ShareNetworkRepository for kind 1 and an AlbumsNetworkRepository for kinds 0 and 2.
     */
    public final Object networkRepository;

    /**
     * Holds the constructor's sharedLinkId for kinds 0 and 1, or its sharingId for kind 2.
     */
    public final String id;

    /**
     * A List of remote media ids for kind 0, a ShareDatabaseRepository for kind 1, and a
     * ShareNetworkRepository for kind 2.
     */
    public final Object target;

    /**
     * An AlbumsDatabaseRepository for kind 0, a SharedLinkItem.Permission for kind 1, and the
     * albumId String for kind 2.
     */
    public final Object extra;

    public final TargetLogger logger;

    /**
     * Kind 1 constructor: databaseRepository goes to target and permission goes to extra.
     */
    public ShareOperationSubscription(TargetLogger logger, ShareDatabaseRepository databaseRepository, String sharedLinkId, SharedLinkItem.Permission permission, ShareNetworkRepository networkRepository) {
        this.kind = 1;
        this.logger = logger;
        this.target = databaseRepository;
        this.id = sharedLinkId;
        this.extra = permission;
        this.networkRepository = networkRepository;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // The three constructors set kind only to 0, 1 or 2, so the default branch is reached only
        // by objects from the kind-2 constructor.
        switch (this.kind) {
            case 0:
                // Kind 0 casts extra back to the album database repository that the second
                // constructor stored there.
                OperationDeletePhotosKt.emitDeletePhotosFromAlbum(this.logger, this.id, (List) this.target, (AlbumsDatabaseRepository) this.extra, (AlbumsNetworkRepository) this.networkRepository, emitter);
                return;
            case 1:
                OperationEditCollaboratorKt.editCollaboratorOnBackend(this.logger, (ShareDatabaseRepository) this.target, this.id, (SharedLinkItem.Permission) this.extra, (ShareNetworkRepository) this.networkRepository, emitter);
                return;
            default:
                // For kind 2, target is the share network repository and networkRepository is the
                // album one, the reverse of kind 1's use of networkRepository; extra supplies the
                // album id.
                OperationOpenSharedLinkKt.authorizeSharedLink((ShareNetworkRepository) this.target, this.id, this.logger, (AlbumsNetworkRepository) this.networkRepository, (String) this.extra, emitter);
                return;
        }
    }

    /**
     * Kind 0 constructor: remoteMediaIds go to target and the database repository goes to extra.
     */
    public ShareOperationSubscription(String sharedLinkId, List remoteMediaIds, AlbumsNetworkRepository networkRepository, AlbumsDatabaseRepository databaseRepository, TargetLogger logger) {
        this.kind = 0;
        this.logger = logger;
        this.id = sharedLinkId;
        this.target = remoteMediaIds;
        this.extra = databaseRepository;
        this.networkRepository = networkRepository;
    }

    /**
     * Kind 2 constructor: the only one that stores a String in extra and the share network
     * repository in target.
     */
    public ShareOperationSubscription(ShareNetworkRepository networkRepository, String sharingId, TargetLogger logger, AlbumsNetworkRepository albumsNRepo, String albumId) {
        this.kind = 2;
        this.target = networkRepository;
        this.id = sharingId;
        this.logger = logger;
        this.extra = albumId;
        this.networkRepository = albumsNRepo;
    }
}
