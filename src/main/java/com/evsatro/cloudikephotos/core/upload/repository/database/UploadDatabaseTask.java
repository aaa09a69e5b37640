/*
 * Runnable that applies one of two repository calls to a single upload item: kind 0 hands the item
 * to runMarkItemPermanentlyErroneous, and any other kind hands it to runMarkItemPending. The call
 * runs on whichever thread executes run(), not at construction.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database;

import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem;

public final class UploadDatabaseTask implements Runnable {
    // Selects the branch taken in run()
    public final int kind;

    public final UploadDatabaseRepositoryImpl repository;

    public final UploaderItem item;

    public UploadDatabaseTask(UploadDatabaseRepositoryImpl uploadDatabaseRepositoryImpl, UploaderItem uploaderItem, int kind) {
        this.kind = kind;
        this.repository = uploadDatabaseRepositoryImpl;
        this.item = uploaderItem;
    }

    @Override
    public final void run() {
        // Only 0 is singled out here, so kind 1, 2 or any other value reaches the default branch.
        switch (this.kind) {
            case 0:
                UploadDatabaseRepositoryImpl.runMarkItemPermanentlyErroneous(this.repository, this.item);
                return;
            default:
                UploadDatabaseRepositoryImpl.runMarkItemPending(this.repository, this.item);
                return;
        }
    }
}
