package com.evsatro.cloudikephotos.core.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MIGRATION_34_35
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanDaoHelper
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanItem
import com.evsatro.cloudikephotos.core.data.migration.m_35_36.MIGRATION_35_36
import com.evsatro.cloudikephotos.core.data.migration.m_36_37.MIGRATION_36_37
import com.evsatro.cloudikephotos.core.data.migration.m_37_38.MIGRATION_37_38
import com.evsatro.cloudikephotos.core.data.migration.m_38_39.MIGRATION_38_39
import com.evsatro.cloudikephotos.core.data.migration.m_39_40.MIGRATION_39_40
import com.evsatro.cloudikephotos.core.data.migration.m_40_41.MIGRATION_40_41
import com.evsatro.cloudikephotos.core.data.migration.m_41_42.MIGRATION_41_42
import com.evsatro.cloudikephotos.core.data.migration.m_42_43.MIGRATION_42_43
import com.evsatro.cloudikephotos.core.data.migration.m_43_44.MIGRATION_43_44
import com.evsatro.cloudikephotos.core.data.migration.m_44_45.MIGRATION_44_45
import com.evsatro.cloudikephotos.core.data.migration.m_45_46.MIGRATION_45_46
import com.evsatro.cloudikephotos.core.data.migration.m_46_47.MIGRATION_46_47
import com.evsatro.cloudikephotos.core.data.migration.m_47_48.MIGRATION_47_48
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The photo database as PhotoManager builds it: opened fresh, upgraded from 34, and the DAO queries the jobs use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private var db: PhotoDatabase? = null

    private fun open(name: String): PhotoDatabase =
        Room.databaseBuilder(context, PhotoDatabase::class.java, name)
            .addMigrations(
                MIGRATION_34_35, MIGRATION_35_36, MIGRATION_36_37, MIGRATION_37_38, MIGRATION_38_39,
                MIGRATION_39_40, MIGRATION_40_41, MIGRATION_41_42, MIGRATION_42_43, MIGRATION_43_44,
                MIGRATION_44_45, MIGRATION_45_46, MIGRATION_46_47, MIGRATION_47_48,
            )
            .fallbackToDestructiveMigrationOnDowngrade()
            .allowMainThreadQueries()
            .build().also { db = it }

    @After
    fun close() {
        db?.close()
    }

    @Test
    fun upgradesFromVersion34AndKeepsBucketsAndDeletedPhotos() {
        val file = context.getDatabasePath(PhotoDatabase.PERSONAL_DB_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE bucket (id TEXT NOT NULL PRIMARY KEY, path TEXT NOT NULL, name TEXT NOT NULL, enabled INTEGER NOT NULL, is_exist INTEGER NOT NULL)")
            old.execSQL("INSERT INTO bucket VALUES ('b1', '/DCIM/Camera', 'Camera', 1, 1)")
            old.execSQL("CREATE TABLE photo (local_path TEXT, local_file_name TEXT, local_size INTEGER, backend_id TEXT, common_is_deleted INTEGER)")
            old.execSQL("INSERT INTO photo VALUES ('/DCIM/a.jpg', 'a.jpg', 10, 'p1', 1), ('/DCIM/b.jpg', 'b.jpg', 20, 'p2', 0)")
            old.version = 34
        }

        val database = open(PhotoDatabase.PERSONAL_DB_NAME)

        assertEquals(48, database.openHelper.writableDatabase.version)
        assertEquals(listOf("b1"), database.bucketDao().getEnabledBucketIds())
        database.query("SELECT local_path, backend_id FROM mgr_34_35_deleted_photo", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("/DCIM/a.jpg", it.getString(0))
            assertEquals("p1", it.getString(1))
        }
    }

    @Test
    fun backendSweepMarksMissingTimelinePhotosDeleted() {
        val dao = open(PhotoDatabase.FAMILY_DB_NAME).timelineDao()
        val attrId = dao.insertPhotoAttr(PhotoAttrEntity(0, mediaType = "PHOTO", mimeType = "image/jpeg", width = 4, height = 3, size = 99, checksum = "sha1:x"))
        val kept = dao.insertPhoto(PhotoMasterEntity(0, attrId, backendId = "kept", createdOrigAt = 2, isMyOwn = true))
        dao.insertPhoto(PhotoMasterEntity(0, attrId, backendId = "gone", createdOrigAt = 1, isMyOwn = true))

        dao.markBackendTimelinePhotosNotExist()
        dao.markBackendTimelinePhotosExistByAutoIds(listOf(kept))
        dao.markBackendTimelineNonExistingPhotosDeleted()

        val item = dao.getTimelineItemByBackendId("kept")!!
        assertEquals(kept, item.id)
        assertEquals("sha1:x", item.checkSum)
        assertEquals(99L, item.size)
        assertEquals(false, dao.getPhotoByBackendId("kept")!!.isDeleted)
        assertEquals(true, dao.getPhotoByBackendId("gone")!!.isDeleted)
    }

    @Test
    fun collaboratorsAreUpsertedReadByAlbumAndDeletedInChunks() {
        val database = open(PhotoDatabase.PERSONAL_DB_NAME)
        val dao = database.collaboratorDao()
        fun collaborator(id: String, permission: String) =
            CollaboratorEntity(id, "album1", "2024-01-0$id", "2024-01-0$id", "user$id@mail", permission)

        assertEquals(2, dao.insertCollaborators(listOf(collaborator("1", "read"), collaborator("2", "read"))).count { it > 0 })
        val again = listOf(collaborator("2", "write"))
        assertEquals(listOf(-1L), dao.insertCollaborators(again))
        dao.updateCollaborators(again)

        assertEquals(listOf("2", "1"), dao.getCollaboratorEntityList("album1").map { it.id })
        assertEquals("write", dao.getCollaboratorById("2")!!.permission)
        assertEquals(2, dao.deleteCollaboratorsByIdList(listOf("1", "2", "3")))
        assertNull(dao.getCollaboratorById("1"))
    }

    @Test
    fun bucketsKeepTheirFlagWhenScannedAgain() {
        val dao = open(PhotoDatabase.PERSONAL_DB_NAME).bucketDao()
        dao.insertBucketsIgnoreExisting(listOf(BucketEntity("b1", "/a", "A"), BucketEntity("b2", "/b", "B")))
        dao.setBucketEnabledById("b2", true)
        dao.insertBucketsIgnoreExisting(listOf(BucketEntity("b2", "/b", "B", isEnabled = false)))

        assertEquals(listOf("b2"), dao.getEnabledBucketIds())
        assertTrue(dao.isBucketEnabled("b2"))
    }

    @Test
    fun localScanAddsNewMediaAndDropsMediaGoneFromTheDevice() {
        val database = open(PhotoDatabase.PERSONAL_DB_NAME)
        fun item(id: Long) = LocalScanItem(id, "/DCIM/$id.jpg", "b1", 1000L * id, 1000L * id, 1000L * id, 0.0, 0.0,
            4, 3, 10L * id, "image/jpeg", PhotoAttrEntity.MediaType.PHOTO, false, "sha1:$id")
        fun scan(vararg items: LocalScanItem) = LocalScanDaoHelper().run {
            beginUpdateFilesFromLocal(database)
            updateFilesFromLocal(items.toList(), database)
            endUpdateFilesFromLocal(database)
        }
        val dao = database.timelineDao()

        scan(item(1), item(2))
        assertEquals(setOf(1L, 2L), dao.getAllLocalFileLocalIds().toSet())
        val attr = dao.getPhotoAttrByChecksum("sha1:2")!!
        assertEquals(PhotoMasterEntity.UploadStatus.PENDING.name, dao.getLocalOnlyPhotoByAttrId(attr.autoId)!!.uploadStatus)

        scan(item(1))
        assertEquals(listOf(1L), dao.getAllLocalFileLocalIds())
        assertNull(dao.getAnyPhotoByAttrId(attr.autoId))
    }

    @Test
    fun cleanerReadsALocalFileWhoseAttrIsGone() {
        val database = open(PhotoDatabase.PERSONAL_DB_NAME)
        // an orphan sweep deleted its attr; deleteLeakedLocalFiles has not run yet
        database.timelineDao().insertLocalFile(LocalFileEntity(0, attrId = 7, localId = 1, path = "/DCIM/1.jpg"))
        assertEquals(listOf(null), database.cleanerExtDao().getFiles(0, 500).map { it.checksum })
    }
}
