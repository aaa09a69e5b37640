/*
 * Action that routes one untyped target by kind. Kinds 0 to 3 treat it as a shared operation
 * buffer Map and pass it to the fetch albums shared with me, delete collaborators, edit
 * collaborator or fetch collaborators helper. Any other kind treats it as a FileManager and calls
 * FileManager.clearRealmDatabase. The cast happens inside run(), so a mismatched pairing fails
 * then and not at construction.
 */
package com.evsatro.cloudikephotos.features.albums.operations;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikephotos.features.share.operations.OperationDeleteCollaboratorsKt;
import com.evsatro.cloudikephotos.features.share.operations.OperationEditCollaboratorKt;
import com.evsatro.cloudikephotos.features.share.operations.OperationFetchCollaboratorsKt;

import java.util.Map;

import io.reactivex.functions.Action;

public final class CollaboratorTask implements Action {
    // Selects the branch taken in run()
    public final int kind;

    /**
     * Holds either a Map or a FileManager, and which one it holds must agree with kind.
     */
    public final Object target;

    public CollaboratorTask(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        // Kind 4, or any other value outside 0 to 3, reaches the FileManager branch.
        switch (i) {
            case 0:
                OperationFetchAlbumsSharedWithMeKt.removeOperation((Map) obj);
                return;
            case 1:
                OperationDeleteCollaboratorsKt.removeCollaboratorsOperation((Map) obj);
                return;
            case 2:
                OperationEditCollaboratorKt.removeEditCollaboratorOperation((Map) obj);
                return;
            case 3:
                OperationFetchCollaboratorsKt.removeFetchCollaboratorsOperation((Map) obj);
                return;
            default:
                FileManager.clearRealmDatabase((FileManager) obj);
                return;
        }
    }
}
