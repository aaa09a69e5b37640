/*
 * Routes a single accept callback to one of five static handlers, picked by the caseIndex fixed at
 * construction. The stored target is cast to the handler's owning class, and the incoming value is
 * cast to the type that handler expects. The index and target must therefore match; a mismatched
 * pair fails with ClassCastException when accept runs.
 */
package com.evsatro.cloudikecontacts.core.backup;

import app.version.d;

import com.evsatro.cloudikecontacts.core.blacklist.BlackListImpl;
import com.evsatro.cloudikephotos.core.family.Operations;
import com.evsatro.cloudikephotos.core.rest.dto.FamilyDto;
import com.evsatro.cloudikephotos.core.rest.dto.UserDto;
import com.evsatro.cloudikephotos.core.upload.controller.UploadControllerImpl;
import com.evsatro.cloudikephotos.core.user.UserManager;

import java.util.List;

import xd.e_2;

public final class BackupActionConsumer implements e_2 {
    public final int caseIndex;
    public final Object target;

    public BackupActionConsumer(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // xd.e_2
    public final void accept(Object obj) {
        switch (this.caseIndex) {
            case 0:
                PlannedBackupWorker.onBackupStateChanged((PlannedBackupWorker) this.target, (BackupProcessor.BackupState) obj);
                return;
            case 1:
                BlackListImpl.publishAccountList((BlackListImpl) this.target, (List) obj);
                return;
            case 2:
                Operations.updateFamilyInTransaction((Operations) this.target, (FamilyDto) obj);
                return;
            case 3:
                UploadControllerImpl.refreshAndRestartUploader((UploadControllerImpl) this.target, (d) obj);
                return;
            // Any index other than 0 to 3, including negative ones, lands here and treats the
            // target as a UserManager and the value as a UserDto.
            default:
                UserManager.storeReceivedUserInfo((UserManager) this.target, (UserDto) obj);
                return;
        }
    }
}
