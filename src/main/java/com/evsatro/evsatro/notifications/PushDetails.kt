package com.evsatro.evsatro.notifications

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable push payload. equals, hashCode and the parcel format all cover the same thirteen
 * fields.
 */
class PushDetails(
        val type: Int,
        val title: String?,
        val body: String?,
        val execute: String?,
        val nodeId: String?,
        val path: String?,
        val analyticEvent: String?,
        val url: String?,
        val analyticCategory: String?,
        val analyticLabel: String?,
        val resource: String?,
        val fromTimestamp: Long?,
        val toTimestamp: Long?
): Parcelable {
    companion object {

        /**
         * No constant has the value 2. GmsPushService never delivers a push whose type is
         * TYPE_NONE.
         */
        const val TYPE_NONE = 0
        const val TYPE_SHOW_SUBSCRIPTIONS = 1
        const val TYPE_PHOTOS_ALBUM_CREATED = 3
        const val TYPE_FAMILY_MEMBER_LEFT = 4
        const val TYPE_PHOTOS_ALBUM_DELETED = 5
        const val TYPE_FAMILY_PHOTOS_ITEMS_CHANGED = 6
        const val TYPE_FAMILY_USER_JOINED = 7
        const val TYPE_SHOW_IMPORT_RESULT = 8

        @JvmField val CREATOR: Parcelable.Creator<PushDetails> = PushDetailsCreator()
    }

    override fun describeContents(): Int = 0

    /**
     * Compares the same fields as hashCode, so equal objects hash equally.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is PushDetails) return false

        if (type != o.type) return false
        if (title != o.title) return false
        if (body != o.body) return false
        if (execute != o.execute) return false
        if (nodeId != o.nodeId) return false
        if (path != o.path) return false
        if (analyticEvent != o.analyticEvent) return false
        if (url != o.url) return false
        if (analyticCategory != o.analyticCategory) return false
        if (analyticLabel != o.analyticLabel) return false
        if (resource != o.resource) return false
        if (fromTimestamp != o.fromTimestamp) return false
        if (toTimestamp != o.toTimestamp) return false

        return true
    }

    /**
     * Combines fields with a multiplier of 31. A null field contributes 0, so the result depends
     * on field order.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + (execute?.hashCode() ?: 0)
        result = 31 * result + (nodeId?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (analyticEvent?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (analyticCategory?.hashCode() ?: 0)
        result = 31 * result + (analyticLabel?.hashCode() ?: 0)
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + (fromTimestamp?.hashCode() ?: 0)
        result = 31 * result + (toTimestamp?.hashCode() ?: 0)
        return result
    }

    /**
     * Labels node_id, from_timestamp and to_timestamp follow the push data keys, not the property
     * names.
     */
    override fun toString(): String {
        return "PushDetails(" +
                "type=$type, " +
                "title=$title, " +
                "body=$body, " +
                "execute=$execute, " +
                "node_id=$nodeId, " +
                "path=$path, " +
                "analyticEvent=$analyticEvent, " +
                "url=$url, " +
                "analyticCategory=$analyticCategory, " +
                "analyticLabel=$analyticLabel, " +
                "resource=$resource, " +
                "from_timestamp=$fromTimestamp, " +
                "to_timestamp=$toTimestamp)"
    }

    /**
     * The write order must match createFromParcel exactly. A mismatch shifts every field read
     * after it.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(type)
        out.writeString(title)
        out.writeString(body)
        out.writeString(execute)
        out.writeString(nodeId)
        out.writeString(path)
        out.writeString(analyticEvent)
        out.writeString(url)
        out.writeString(analyticCategory)
        out.writeString(analyticLabel)
        out.writeString(resource)
        // A nullable Long is written as an int flag (0 = null, 1 = present), followed by the long
        // only when present. For example, null takes 4 bytes and 5L takes 4 + 8.
        if (fromTimestamp == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(fromTimestamp)
        }
        if (toTimestamp == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(toTimestamp)
        }
    }

    class PushDetailsCreator: Parcelable.Creator<PushDetails> {
        override fun createFromParcel(parcel: Parcel): PushDetails {
            val type = parcel.readInt()
            val title = parcel.readString()
            val body = parcel.readString()
            val execute = parcel.readString()
            val nodeId = parcel.readString()
            val path = parcel.readString()
            val analyticEvent = parcel.readString()
            val url = parcel.readString()
            val analyticCategory = parcel.readString()
            val analyticLabel = parcel.readString()
            val resource = parcel.readString()
            // The flag is read first, and any non-zero flag means a long follows.
            val fromTimestamp = if (parcel.readInt() == 0) null else parcel.readLong()
            val toTimestamp = if (parcel.readInt() == 0) null else parcel.readLong()

            return PushDetails(
                    type,
                    title,
                    body,
                    execute,
                    nodeId,
                    path,
                    analyticEvent,
                    url,
                    analyticCategory,
                    analyticLabel,
                    resource,
                    fromTimestamp,
                    toTimestamp
            )
        }

        override fun newArray(size: Int): Array<PushDetails?> = arrayOfNulls(size)
    }
}
