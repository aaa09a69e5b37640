/*
 * Keeps a Room join table that links photos to albums by their backend ids, so one photo can sit
 * in many albums and one album can hold many photos.
 */
package com.evsatro.cloudikephotos.core.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key stores each photo-album pair only once, and deleting a parent photo or album
 * row also deletes its link rows.
 */
@Entity(
    tableName = "photo_to_album",
    primaryKeys = ["photoId", "albumId"],    foreignKeys = [
        ForeignKey(
            entity = PhotoMasterEntity::class,
            parentColumns = ["backendId"],
            childColumns = ["photoId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["backendId"],
            childColumns = ["albumId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("photoId"),
        Index("albumId")
    ]
)
data class PhotoToAlbumEntity(
    @ColumnInfo(name = "photoId") var photoId: String = "",
    @ColumnInfo(name = "albumId") var albumId: String = "",
    @ColumnInfo(name = "status") var status: String,
    @ColumnInfo(name = "isExist") var isExist: Boolean = true,
) {
    /**
     * Gives the two text forms, cover and content, that a link's status can take.
     */
    enum class Status(val value: String) {
        COVER("cover"),
        CONTENT("content"),
    }
}
