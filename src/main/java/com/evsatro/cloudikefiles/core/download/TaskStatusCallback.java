/*
 * Holds one string for three callbacks. apply() hands it with a TaskStatus to
 * TaskAwaitHelper.fetchTaskResult, and i() passes it with the realm to one of three methods chosen
 * by kind. b() passes it with a realm object to FilesRealmMigration.setParentPathFromPath.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.operation.TaskAwaitHelper;
import com.evsatro.cloudikefiles.core.realm.FilesRealmMigration;
import com.evsatro.cloudikefiles.rest.dto.TaskStatus;
import com.evsatro.cloudikefiles.ws.WsEventHandler;

import io.realm.c0_2;
import io.realm.i_2;
import io.realm.t_2;

import xd.f_2;

public final class TaskStatusCallback implements t_2.a_2, f_2, c0_2.b_2 {
    // selects which call i() makes
    public final int kind;
    /**
     * The same string goes to every call, including WsEventHandler.removeNodeByPath for kind 2 and
     * setParentPathFromPath in b().
     */
    public final String taskId;

    public TaskStatusCallback(String taskId, int kind) {
        this.kind = kind;
        this.taskId = taskId;
    }

    @Override // xd.f_2
    public final Object apply(Object value) {
        return TaskAwaitHelper.fetchTaskResult(this.taskId, (TaskStatus) value);
    }

    @Override // io.realm.t_2.a_2
    public final void i(t_2 realm) {
        int kind = this.kind;
        String taskId = this.taskId;
        switch (kind) {
            case 0:
                FileDownloader.startByIdTransaction(taskId, realm);
                return;
            case 1:
                FileDownloader.finishByIdTransaction(taskId, realm);
                return;
            // Every kind other than 0 and 1 ends here, and kind affects only i(), never apply() or
            // b().
            default:
                WsEventHandler.removeNodeByPath(taskId, realm);
                return;
        }
    }

    @Override // io.realm.c0_2.b_2
    public final void b(i_2 realmObject) {
        FilesRealmMigration.setParentPathFromPath(this.taskId, realmObject);
    }
}
