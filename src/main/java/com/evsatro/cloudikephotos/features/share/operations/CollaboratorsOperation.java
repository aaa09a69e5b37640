/*
 * Runs one of two collaborator tasks as an RxJava Completable source, chosen by the kind that the
 * constructor sets. The public constructors differ by parameter type and position: a trailing
 * String album id selects fetch, and a List in second place selects delete. Both constructors
 * store that value in the shared argument field. subscribe casts it back and forwards it, with the
 * repositories, the logger and the emitter, to the matching function.
 */
package com.evsatro.cloudikephotos.features.share.operations;

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger;
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository;
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository;

import java.util.List;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

public final class CollaboratorsOperation implements CompletableOnSubscribe {
    // 0 deletes collaborators, 1 fetches them
    public final int kind;
    public final TargetLogger logger;
    public final ShareNetworkRepository networkRepository;
    /**
     * Holds a List for kind 0 and a String album id for kind 1. The casts in subscribe depend on
     * this pairing, and a mismatch would throw ClassCastException at subscription time.
     */
    public final Object argument;
    public final ShareDatabaseRepository databaseRepository;

    /**
     * This constructor is private, so kind and argument are only ever set together through the two
     * public constructors.
     */
    private CollaboratorsOperation(
            int kind,
            TargetLogger targetLogger,
            Object argument,
            ShareDatabaseRepository shareDatabaseRepository,
            ShareNetworkRepository shareNetworkRepository) {
        this.kind = kind;
        this.logger = targetLogger;
        this.argument = argument;
        this.databaseRepository = shareDatabaseRepository;
        this.networkRepository = shareNetworkRepository;
    }

    public CollaboratorsOperation(
            TargetLogger targetLogger,
            ShareDatabaseRepository shareDatabaseRepository,
            ShareNetworkRepository shareNetworkRepository,
            String albumId) {
        this(1, targetLogger, albumId, shareDatabaseRepository, shareNetworkRepository);
    }

    public CollaboratorsOperation(
            TargetLogger targetLogger,
            List collaborators,
            ShareDatabaseRepository shareDatabaseRepository,
            ShareNetworkRepository shareNetworkRepository) {
        this(0, targetLogger, collaborators, shareDatabaseRepository, shareNetworkRepository);
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        switch (this.kind) {
            case 0:
                OperationDeleteCollaboratorsKt.runDeleteCollaborators(
                        this.logger,
                        (List) this.argument,
                        this.databaseRepository,
                        this.networkRepository,
                        emitter);
                return;
            // Reached for kind 1. Only 0 and 1 are ever assigned, so no other value arrives here.
            default:
                OperationFetchCollaboratorsKt.runFetchCollaborators(
                        this.logger, this.networkRepository, (String) this.argument, this.databaseRepository, emitter);
                return;
        }
    }
}
