/*
 * Groups the five file entity classes into one Realm module marked as a library, so that an
 * application's Realm configuration can include these classes as a single set.
 */
package com.evsatro.cloudikefiles.core.realm

import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import io.realm.annotations.RealmModule

@RealmModule(
    classes = [
        FileItemModel::class,
        FileUploadModel::class,
        FileDownloadModel::class,
        FileOfflineModel::class,
        FileCacheModel::class
    ],
    library = true
)
class FilesRealmModule
