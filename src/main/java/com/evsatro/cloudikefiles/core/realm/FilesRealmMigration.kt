/*
 * Upgrades the stored Realm schema for the file entities one version step at a time inside Realm's
 * migration callback. migrate moves a local version counter through a chain of separate if-blocks,
 * so a database at version 3 runs the 3->4, 4->5, 5->6 and 6->7 steps in that order within one
 * call. Each step edits the DynamicRealm's schema and, where existing rows need new values,
 * rewrites them with transform. If the counter ends below the requested version, the migration
 * throws instead of returning with a partly upgraded schema.
 */
package com.evsatro.cloudikefiles.core.realm

import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikelog.Logger
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class FilesRealmMigration : RealmMigration {
    companion object {
        private const val TAG = "FsMigration"
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // The counter is advanced after each step so the next if starts where the previous one
        // stopped; using ifs rather than a when lets one call apply several steps in a row.
        var version = oldVersion
        val schema = realm.schema

        if (version == 1L) {
            Logger.main().v(TAG, "Applying migration 1 -> 2")
            migration1to2(schema)
            version++
            Logger.main().v(TAG, "Done migration 1 -> 2")
        }

        if (version == 2L) {
            Logger.main().v(TAG, "Applying migration 2 -> 3")
            migration2to3(schema)
            version++
            Logger.main().v(TAG, "Done migration 2 -> 3")
        }

        if (version == 3L) {
            Logger.main().v(TAG, "Applying migration 3 -> 4")
            migration3to4(schema)
            version++
            Logger.main().v(TAG, "Done migration 3 -> 4")
        }

        if (version == 4L) {
            Logger.main().v(TAG, "Applying migration 4 -> 5")
            migration4to5(schema)
            version++
            Logger.main().v(TAG, "Done migration 4 -> 5")
        }

        if (version == 5L) {
            Logger.main().v(TAG, "Applying migration 5 -> 6")
            migration5to6(schema)
            version++
            Logger.main().v(TAG, "Done migration 5 -> 6")
        }

        if (version == 6L) {
            Logger.main().v(TAG, "Applying migration 6 -> 7")
            migration6to7(schema)
            version++
            Logger.main().v(TAG, "Done migration 6 -> 7")
        }


        // Only a shortfall throws, and a counter at or above newVersion returns quietly; for
        // example, oldVersion 7 with newVersion 8 runs no step and throws "Migration missing from
        // 7 to 8".
        if (version < newVersion) {
            throw IllegalStateException("Migration missing from $version to $newVersion")
        }
    }

    private fun migration1to2(schema: RealmSchema) {
        // Builds the cache table from scratch with path as the required primary key, so each path
        // can appear in only one row.
        schema.create("FileCacheModel")
            .addField("path", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
            .addField("cachePath", String::class.java, FieldAttribute.REQUIRED)
            .addField("version", String::class.java, FieldAttribute.REQUIRED)
    }

    private fun migration2to3(schema: RealmSchema) {
        // The ?. call skips this step when the class is absent from the schema; the same pattern
        // is used in every later step.
        schema.get("FileDownloadModel")
            ?.addField("isNeedScan", Boolean::class.java, FieldAttribute.REQUIRED)
    }

    private fun migration3to4(schema: RealmSchema) {
        // Turns destPath into an optional field and adds a nullable destDirUri field alongside it;
        // FileUploadModel below gets the same treatment for sourcePath and sourceUri.
        schema.get("FileDownloadModel")?.apply {
            isNullable("destPath")
            if (isRequired("destPath")) {
                setRequired("destPath", false)
            }
            if (isRequired("destPath")) {
                setNullable("destPath", true)
            }
            addField("destDirUri", String::class.java)
        }
        schema.get("FileUploadModel")?.apply {
            isNullable("sourcePath")
            if (isRequired("sourcePath")) {
                setRequired("sourcePath", false)
            }
            if (isRequired("sourcePath")) {
                setNullable("sourcePath", true)
            }
            addField("sourceUri", String::class.java)
        }
    }

    private fun migration4to5(schema: RealmSchema) {
        // The order matters here: old rows get parentPath filled before its index is built, and
        // the string version is copied into a temporary long field before the old field is removed
        // and the temporary one renamed into its place, so existing values are carried over.
        schema.get("FileCacheModel")?.apply {
            addField("parentPath", String::class.java, FieldAttribute.REQUIRED)
            addField("versionLongTmp", Long::class.java)
            transform { model ->
                setParentPathFromPath("versionLongTmp", model)
            }
            addIndex("parentPath")
            removeField("version")
            renameField("versionLongTmp", "version")
        }
    }

    // Derives parentPath from path and stores the string version as a long in the temporary field.
    private inline fun setParentPathFromPath(
        tempVersionName: String,
        model: DynamicRealmObject
    ) {
        val parentPath = model.getString("path").safeParentPath()
        model.set("parentPath", parentPath)
        // A null, empty or non-numeric version becomes 0, so "12" gives 12, while "v2" and "" both
        // give 0.
        val version = model.getString("version")?.takeIf { it.isNotEmpty() }?.let {
            try {
                it.toLong()
            } catch (e: NumberFormatException) {
                0L
            }
        } ?: 0L
        model.setLong(tempVersionName, version)
    }

    private fun migration5to6(schema: RealmSchema) {
        schema.get("FileUploadModel")?.apply {
            addField("fileLength", Long::class.java)
            addField("fileLastModified", Long::class.java)
            // Existing upload models are deleted and counted.
            var count = 0
            // Every existing upload row is deleted rather than backfilled, so no old upload
            // remains without values in the new length and modification-time fields.
            transform { uploadModel ->
                uploadModel.deleteFromRealm()
                count++
            }
            Logger.main().v(TAG, "Upload models removed: $count")
        }
    }

    private fun migration6to7(schema: RealmSchema) {
        schema.get("FileUploadModel")?.apply {
            // With no attribute given, the String field is nullable, so existing uploads start
            // with a null cachePath.
            addField("cachePath", String::class.java)
        }
    }
}
