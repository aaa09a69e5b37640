/*
 * Holds the in-progress share link configuration as a single StateFlow that the share screens read
 * and update. Each setter replaces the whole value with a copied Configuration, so collectors of
 * configState see a new emission when a field actually changes. Opening the create link screen
 * resets the configuration to defaults derived from Prefs.shareTypes and passes screen arguments
 * in a Bundle. shareLink later hands a finished link to the system share sheet.
 */
package com.evsatro.evsatro.ui.photos.share

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import com.evsatro.evsatro.tool.createShareIntent
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.tool.getQuantityText
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Collaborator
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Configuration
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Permission
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Type
import com.telkomsigma.mobilecloudbisnis.R
import java.io.Serializable
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ShareLinkHelper {

    /**
     * One shared formatter, built on first use with the locale current at that time, whose pattern
     * expects a timestamp with a numeric zone offset such as +0700.
     */
    val backendDateTimeFormat by lazy { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", currentLocale) }
    var isCreatingLink = false

    /**
     * The type falls back by priority: PUBLIC when shareTypes contains "all", else
     * PASSWORD_PROTECTED when it contains "password", otherwise LIST_OF_USERS even if
     * "collaborators" is absent.
     */
    private fun createDefaultConfiguration(): Configuration  = Configuration(
            link = null,
            permission = Permission.VIEW_ONLY,
            collaborators = null,
            type = when {
                Prefs.shareTypes.contains("all") -> Type.PUBLIC
                Prefs.shareTypes.contains("password") -> Type.PASSWORD_PROTECTED
                else -> Type.LIST_OF_USERS
            }
        )

    val configFlow: MutableStateFlow<Configuration> = MutableStateFlow(createDefaultConfiguration())
    val configState: StateFlow<Configuration> = configFlow.asStateFlow()

    /** Two null or empty lists count as equal; otherwise sizes, then elements, must match. */
    fun areListsEqual(first: List<*>?, second: List<*>?): Boolean = first.eq(second)

    // Two null or empty lists count as equal
    fun List<*>?.eq(list:  List<*>?): Boolean {
        var result = true
        // For example, null vs emptyList skips this block and stays true, while null vs a
        // one-element list compares sizes 0 and 1 and returns false. Equal non-zero sizes fall
        // through to element-wise List equality.
        if (!this.isNullOrEmpty() || !list.isNullOrEmpty()) {
            result = this?.size ?: 0 == list?.size ?: 0
            if (result) {
                result = this == list
            }
        }
        return result
    }

    fun setExpiryDate(expires: String?) {
        configFlow.value = configFlow.value.copy(expires = expires)
    }

    /** The expired lifetime was acknowledged: the link gets no expiry. */
    fun onExpiredLifetimeConfirm() = setExpiryDate(null)

    fun setPermission(permission: Permission?) {
        configFlow.value = configFlow.value.copy(permission = permission)
    }

    fun setPassword(password: String?) {
        configFlow.value = configFlow.value.copy(password = password)
    }

    fun setLink(link: String?) {
        configFlow.value = configFlow.value.copy(link = link)
    }

    fun setType(type: Type?) {
        // Changing the type also resets link and collaborators to null.
        configFlow.value = configFlow.value.copy(type = type, link = null, collaborators = null)
    }

    fun setCollaborators(collaborators: List<Collaborator>?) {
        configFlow.value = configFlow.value.copy(collaborators = collaborators)
    }

    fun shareLink(currentFragment: FragmentActivity?, result: ShareOperationResult, subject: String? = null) {
        // Does nothing unless the given activity is an AppCompatActivity.
        if (currentFragment !is AppCompatActivity)
            return

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
        }


        subject?.let { subject -> sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject) }
        try {
            val uri: Uri? = Uri.parse(result.sharedLinkItem.link)
            // The link goes out as plain text in EXTRA_TEXT, and if createShareIntent returns null
            // nothing is started.
            uri?.let { linkUri ->
                sendIntent.putExtra(Intent.EXTRA_TEXT, linkUri.toString())
                val shareIntent: Intent? = createShareIntent(appContext,sendIntent)
                shareIntent?.let { shareIntent1 ->  currentFragment.startActivity(shareIntent1) }
            }
        } catch (noAppFound: ActivityNotFoundException) {
            Toast.makeText(appContext, "No apps found to share", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCreateLinkScreen(
        controller: NavController,
        subtitle: String? = null,
        sharePhotos: Boolean,
        editMode:Boolean,
        albumItem: AlbumItem?) {
        // Each opening starts from a fresh default configuration and clears isCreatingLink,
        // discarding anything left from an earlier share.
        configFlow.value = createDefaultConfiguration()
        isCreatingLink = false
        val bundle = Bundle()
        bundle.putString("toolbarSubtitle", subtitle)
        bundle.putBoolean("sharePhotos", sharePhotos)
        bundle.putBoolean("editMode", editMode)
        // The album is stored as Parcelable or Serializable, whichever AlbumItem implements,
        // checked in that order. If it implements neither, no album entry is added.
        if (Parcelable::class.java.isAssignableFrom(AlbumItem::class.java)) {
            bundle.putParcelable("albumItem", albumItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AlbumItem::class.java)) {
            bundle.putSerializable("albumItem", albumItem as Serializable?)
        }
        controller.navigate(R.id.fragment_photos_create_link, bundle, null)
    }

    fun openAlbumCreateLink(controller: NavController, album: AlbumItem, editMode: Boolean) {
        // For the subtitle, a description of null or "  " becomes the untitled album string;
        // otherwise the description itself is used.
        openCreateLinkScreen(controller, album.description.takeUnless { it.isNullOrBlank() } ?: getString(R.string.l_common_untitledAlbum, null), false, editMode,album)
    }

    /**
     * The subtitle is the plural items text for count, and photos are shared with editMode off and
     * no album.
     */
    fun openItemsCountCreateLink(controller: NavController, count:Int) = openCreateLinkScreen(
        controller,
        getQuantityText(R.plurals.l_common_itemsCount, count),
        sharePhotos = true,
        false,
        null
    )
}
