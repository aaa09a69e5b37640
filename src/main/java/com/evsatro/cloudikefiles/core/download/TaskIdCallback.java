/*
 * Binds a task id to two callbacks: apply() passes it with a Long to
 * TaskAwaitHelper.pollTaskStatus and returns the result, and i() passes it with the realm to
 * FileDownloader.updateByIdTransaction.
 */
package com.evsatro.cloudikefiles.core.download;

import com.evsatro.cloudikefiles.core.operation.TaskAwaitHelper;

import io.realm.t_2;

import xd.f_2;

public final class TaskIdCallback implements t_2.a_2, f_2 {
    public final String taskId;

    public TaskIdCallback(String taskId) {
        this.taskId = taskId;
    }

    @Override // xd.f_2
    public final Object apply(Object value) {
        return TaskAwaitHelper.pollTaskStatus(this.taskId, (Long) value);
    }

    @Override // io.realm.t_2.a_2
    public final void i(t_2 realm) {
        FileDownloader.updateByIdTransaction(this.taskId, realm);
    }
}
