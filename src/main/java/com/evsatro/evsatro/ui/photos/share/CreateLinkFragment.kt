/*
 * Lets the user set up a shared link for an album (access type, expiry, password, permission and
 * user list) and then create, update or delete it through rootVM. Link settings live in
 * ShareLinkHelper: the fetch in edit mode writes into configFlow, and a lifecycle-bound collector
 * on configState re-renders every row and the main button on each change. unmodifiedConfig holds a
 * snapshot of the settings, taken when they are first seen or loaded. onBack compares the live
 * state with it to decide whether to confirm leaving, and the update call uses it to tell whether
 * the password changed. In edit mode the fetch must finish before the snapshot is taken, so a
 * progress bar hides the content until then.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.navargs.CreateLinkFragmentArgs
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Configuration
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Permission
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Type
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat

class CreateLinkFragment : PhotosBaseFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_create_public_link
    /**
     * Routes the system back press through onBack, the same path the toolbar back button uses, so
     * both get the unsaved-changes check.
     */
    override val backPressHandler: (() -> Any?)? get() = this::onBack
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_close
    /**
     * Supplies editMode, albumItem and toolbarSubtitle; editMode picks between the create and edit
     * behaviour throughout this fragment.
     */
    val navArgs by navArgs<CreateLinkFragmentArgs>()
    /**
     * Lazy, so the formatter is built on first use with the locale current at that moment; it
     * shows expiry times as day.month.year with a 24-hour clock.
     */
    private val clientDateTimeFormat by lazy {
        SimpleDateFormat("dd.MM.yyyy, HH:mm", currentLocale)
    }
    /**
     * Holds the fetch subscriptions and is cleared only in onDestroy, so they can outlive the
     * view; callbacks therefore reach the view through this.view with safe calls.
     */
    private val disposables = CompositeDisposable()
    /**
     * Baseline settings to compare against; set by the first collected config, or overwritten
     * after the edit-mode fetch so the baseline reflects the server's values.
     */
    lateinit var unmodifiedConfig: Configuration
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The title depends on editMode, and the toolbar back button calls onBack directly, not the
     * fragment's default back handling.
     */
    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            if (navArgs.editMode) getString(R.string.a_common_editPublicLink)
            else getString(R.string.a_common_createPublicLink)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            onBack()
        }
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.text = navArgs.toolbarSubtitle
    }

    /**
     * Survives view recreation because the fragment instance is kept, so returning from a
     * sub-screen skips a second fetch and goes straight to showing the content.
     */
    private var collaboratorsLoaded = false
    /**
     * Stays empty in create mode; it is only set from the fetched album id, and only the edit-mode
     * delete and update paths read it.
     */
    var linkId: String = ""
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Runs the fetch only once per fragment instance in edit mode; until it succeeds the
        // content is hidden behind the progress bar.
        if (navArgs.editMode && !collaboratorsLoaded) {
            view.findViewById<ContentLoadingProgressBar>(R.id.progress)
                ?.setVisibleOrGone(true)
            view.findViewById<LinearLayoutCompat>(com.evsatro.cloudikefiles.R.id.content)
                ?.setVisibleOrGone(false)
            // Drops any earlier subscriptions before starting a new fetch so two result handlers
            // cannot both write the shared config.
            disposables.clear()
            // Edit mode requires albumItem; its id identifies the shared link to fetch, update and
            // delete.
            val id = navArgs.albumItem!!.id
            disposables.add(
                rootVM.share
                    .fetchSharedLink(id)
                    .single
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            App.logException(it, "share.fetchSharedLink$id)", report = true)
                            navigateBackSafely()
                        },
                        onSuccess = {
                            linkId = id
                            logVerbose(TAG, "share.fetchSharedLink$id) SUCCESS")
                            ShareLinkHelper.configFlow.value = ShareLinkHelper.configFlow.value.copy(
                                type = it.type,
                                expires = it.expires,
                                permission = it.permission,
                            )
                            when (it.type) {
                                // A user-list link needs its collaborators before the baseline can
                                // be taken, so the content stays hidden until the first list
                                // arrives.
                                Type.LIST_OF_USERS -> {
                                    // Starts a collaborator fetch whose outcome is only logged;
                                    // the list itself arrives through the observable subscribed
                                    // below.
                                    rootVM.share
                                        .fetchCollaborators(id)
                                        .completable
                                        .subscribeBy(
                                            onComplete = {
                                                logVerbose(TAG, "fetchCollaborators success")
                                            },
                                            onError = {
                                                App.logException(it, "fetchCollaborators", report = true)
                                            }
                                        ).addTo(disposables)
                                    // Each emitted list replaces the helper's collaborators and
                                    // re-takes the baseline, so a later emission also resets what
                                    // onBack treats as unchanged.
                                    disposables.add(
                                        rootVM.share
                                            .createCollaboratorListObservable(id)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeBy(
                                                onError = {
                                                    App.logException(it, "createCollaboratorListObservable")
                                                },
                                                onNext = { list ->
                                                    ShareLinkHelper.setCollaborators(list)
                                                    unmodifiedConfig = ShareLinkHelper.configState.value
                                                    collaboratorsLoaded = true
                                                    this.view?.findViewById<ContentLoadingProgressBar>(R.id.progress)
                                                        ?.setVisibleOrGone(false)
                                                    this.view?.findViewById<LinearLayoutCompat>(com.evsatro.cloudikefiles.R.id.content)
                                                        ?.setVisibleOrGone(true)
                                                }
                                            )
                                    )
                                }
                                else -> {
                                    // Other link types have nothing more to load, so the baseline
                                    // is taken at once from the state the fetch just filled in.
                                    unmodifiedConfig = ShareLinkHelper.configState.value
                                    collaboratorsLoaded = true
                                    this.view?.findViewById<ContentLoadingProgressBar>(R.id.progress)
                                        ?.setVisibleOrGone(false)
                                    this.view?.findViewById<LinearLayoutCompat>(com.evsatro.cloudikefiles.R.id.content)
                                        ?.setVisibleOrGone(true)
                                }
                            }
                        },
                    )
            )
        } else {
            // Create mode, or a view recreated after loading, has nothing to wait for, so the
            // content is shown at once.
            view.findViewById<ContentLoadingProgressBar>(R.id.progress)?.setVisibleOrGone(false)
            view.findViewById<LinearLayoutCompat>(com.evsatro.cloudikefiles.R.id.content)?.setVisibleOrGone(true)
        }
        requireView().findViewById<LinearLayoutCompat>(R.id.access_item)!!.setOnClickListener(CleanerClickListener(this, 19))
        // The link type row appears only when Prefs.shareTypes is not empty.
        requireView().findViewById<LinearLayoutCompat>(R.id.link_type_item)!!
            .setVisibleOrGone(Prefs.shareTypes.isNotEmpty())
        // Opens the link type screen, passing the subtitle on so that screen's toolbar matches
        // this one.
        requireView().findViewById<LinearLayoutCompat>(R.id.link_type_item)!!
            .setOnClickListener {
                findNavController().navigate(
                    R.id.fragment_photos_link_type,
                    bundleOf(
                        "toolbarSubtitle" to navArgs.toolbarSubtitle,
                    )
                )
            }
        // Deletion only applies to an existing link, so the button exists only in edit mode.
        requireView().findViewById<AppCompatButton>(R.id.btn_delete_link)!!.setVisibleOrGone(navArgs.editMode)
        requireView().findViewById<AppCompatButton>(R.id.btn_delete_link)!!
            .setOnClickListener {
                // Removal is requested with the fetched linkId; the fragment then leaves without
                // reading any result, and the success toast is shown right away.
                rootVM.removeSharedLink(linkId)
                navigateBackSafely()
                findNavController().navigate(R.id.fragment_albums_root)
                Toasts.showSuccess(activity, getString(R.string.l_notification_linkDeleted))
            }
        // One button serves both modes; its enabled state is recomputed by the collector on every
        // config change.
        requireView().findViewById<AppCompatButton>(R.id.btn_create_link)!!
            .setOnClickListener {
                if (navArgs.editMode) {
                    // passwordSetSpecified is true only when the password differs from the
                    // baseline: baseline null and current "abc" gives true, while both null gives
                    // false, which lets the unchanged password be left out of the update.
                    rootVM.updateSharedLink(
                        linkId = linkId,
                        expires = ShareLinkHelper.configState.value.expires,
                        passwordSet = ShareLinkHelper.configState.value.password,
                        passwordSetSpecified = ShareLinkHelper.configState.value.password != unmodifiedConfig.password,
                        permission = ShareLinkHelper.configState.value.permission,
                    )
                } else {
                    // Collaborators are sent only for a user-list link; any other type passes null
                    // even if the helper still holds users from an earlier type choice.
                    rootVM.createSharedLink(
                        item = navArgs.albumItem,
                        passwordSet = ShareLinkHelper.configState.value.password,
                        expires = ShareLinkHelper.configState.value.expires,
                        privateUsers = if (ShareLinkHelper.configState.value.type == Type.LIST_OF_USERS) ShareLinkHelper.configState.value.collaborators else null,
                        permission = ShareLinkHelper.configState.value.permission,
                    )
                }
                // Leaves this screen first and then opens the link-created screen with the same
                // subtitle; no result from the request is awaited.
                navigateBackSafely()
                findNavController().navigate(R.id.fragment_photos_link_created, bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle))
            }
        // Clearing the expiry goes through the helper, and the collector then flips the lifetime
        // row back to its "set lifetime" look.
        requireView().findViewById<AppCompatImageView>(R.id.lifetime_cancel)!!
            .setOnClickListener {
                ShareLinkHelper.onExpiredLifetimeConfirm()
            }
        // Tied to the view lifecycle and suspended below STARTED, so the view is only touched
        // while it exists and is visible.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.whenStarted {
                // Each emission re-renders the whole form from config alone, so the screen matches
                // the helper state no matter which sub-screen changed it.
                ShareLinkHelper.configState.collectLatest { config ->
                    if (!::unmodifiedConfig.isInitialized) unmodifiedConfig = config

                    // Click listeners are set again on every emission because they capture that
                    // emission's config; a listener from an older emission would act on stale
                    // values.
                    requireView().apply {
                        findViewById<AppCompatTextView>(R.id.lifetime_title)!!.text =
                            if (config.expires.isNullOrBlank()) getString(R.string.a_common_setLinkLifetime)
                            else getString(R.string.l_common_linkValidUntil)
                        findViewById<AppCompatTextView>(R.id.lifetime_subtitle)!!.setVisibleOrGone(
                            config.expires.isNullOrBlank().not()
                        )
                        // The backend expiry string is parsed with the helper's backend format and
                        // shown again in clientDateTimeFormat; if parse yields null the subtitle
                        // keeps its previous text.
                        if (config.expires.isNullOrBlank().not()) {
                            ShareLinkHelper.backendDateTimeFormat.parse(config.expires!!)?.let {
                                findViewById<AppCompatTextView>(R.id.lifetime_subtitle)!!.text =
                                    clientDateTimeFormat.format(it)
                            }
                        }

                        findViewById<AppCompatTextView>(R.id.lifetime_add)!!.setVisibleOrGone(
                            config.expires.isNullOrBlank()
                        )

                        // The arrow and the add label appear only while no expiry is set; the
                        // cancel icon takes the arrow's place once one is.
                        val lifetime_arrow = findViewById<AppCompatImageView>(R.id.lifetime_arrow)!!
                            .also { it.setVisibleOrGone(config.expires.isNullOrBlank()) }

                        // Tied to the arrow's visibility just set above, so exactly one of arrow
                        // and cancel icon is shown for the lifetime row.
                        findViewById<AppCompatImageView>(R.id.lifetime_cancel)!!
                            .setVisibleOrGone(lifetime_arrow.isVisible().not())

                        // A tap on the lifetime row gives key-tap haptic feedback and opens the
                        // expiration screen with the same subtitle.
                        findViewById<LinearLayoutCompat>(R.id.lifetime_item)!!
                            .setOnClickListener { v ->
                                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                findNavController().navigate(
                                    R.id.fragment_photos_link_expiration,
                                    bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle,)
                                )
                            }

                        // For user-list links the access row and its divider are hidden; the
                        // permission text below is still written.
                        findViewById<LinearLayoutCompat>(R.id.access_item)!!
                            .setVisibleOrGone(config.type != Type.LIST_OF_USERS)

                        findViewById<View>(R.id.access_item_div)!!
                            .setVisibleOrGone(config.type != Type.LIST_OF_USERS)

                        requireView().findViewById<AppCompatTextView>(R.id.access_txt)!!.text =
                            getString(
                                if (config.permission == Permission.VIEW_ONLY)
                                    R.string.l_common_viewOnly
                                else
                                    R.string.l_common_allowEditing
                            )

                        // Public and password-protected links each have a view-only and an editing
                        // message; a user-list link has one message whatever its permission.
                        val linkTypeMessageResId = when (config.type) {
                            Type.PUBLIC -> {
                                if (config.permission == Permission.VIEW_ONLY)
                                    R.string.l_common_sharingViewMessage
                                else
                                    R.string.l_common_sharingEditMessage
                            }

                            Type.PASSWORD_PROTECTED -> {
                                if (config.permission == Permission.VIEW_ONLY)
                                    R.string.l_common_sharingPassMessage
                                else
                                    R.string.l_common_sharingPassEditMessage
                            }

                            Type.LIST_OF_USERS -> {
                                R.string.l_common_linkUsersMessage
                            }

                            else -> -1
                        }

                        requireView().findViewById<AppCompatTextView>(R.id.link_type_txt)!!.text =
                            getString(linkTypeMessageResId)

                        // Only the types with an extra row below (password or users) show this
                        // divider.
                        requireView().findViewById<View>(R.id.link_type_divider)!!.setVisibleOrGone(
                            config.type == Type.PASSWORD_PROTECTED || config.type == Type.LIST_OF_USERS
                        )

                        // Rotates the arrow a quarter turn for user-list links, where the users
                        // row sits below the type row.
                        requireView().findViewById<AppCompatImageView>(R.id.link_type_arrow)!!.rotation =
                            if (config.type == Type.LIST_OF_USERS) 90f else 0f

                        val set_password_item = findViewById<LinearLayoutCompat>(R.id.set_password_item)!!
                            .also {
                                it.setVisibleOrGone(config.type == Type.PASSWORD_PROTECTED)
                            }

                        // Only the password-protected type shows this row, so its listener and
                        // texts are only set up then.
                        if (set_password_item.isVisible()) {
                            set_password_item.setOnClickListener {
                                // An existing link without a locally entered password opens the edit screen
                                if (navArgs.editMode && ShareLinkHelper.isCreatingLink.not()) {
                                    if (config.password.isNullOrBlank()) {
                                        findNavController().navigate(
                                            R.id.fragment_photos_link_edit_password,
                                            bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle)
                                        )
                                        return@setOnClickListener
                                    }
                                }

                                findNavController().navigate(
                                    R.id.fragment_photos_link_create_password,
                                    bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle)
                                )
                            }

                            // A prompt appears only when no password is held locally and this is a
                            // new link or one still being created; an existing link's password is
                            // shown masked even though it is not loaded.
                            findViewById<AppCompatTextView>(R.id.password_title)!!.text =
                                if (config.password.isNullOrBlank() && (navArgs.editMode.not() || ShareLinkHelper.isCreatingLink))
                                    getString(R.string.l_common_setPassForLink)
                                else
                                    "*********"

                            // Uses the same condition as the title, so "add" pairs with the prompt
                            // and "edit" with the mask.
                            findViewById<AppCompatTextView>(R.id.password_action)!!.text =
                                getString(
                                    if (config.password.isNullOrBlank() && (navArgs.editMode.not() || ShareLinkHelper.isCreatingLink))
                                        R.string.a_common_add
                                    else
                                        R.string.a_common_edit
                                )
                        }

                        // Shown only for user-list links, where the row opens the add-users
                        // screen.
                        val set_users_item = findViewById<LinearLayoutCompat>(R.id.set_users_item)!!.also {
                            it.setVisibleOrGone(config.type == Type.LIST_OF_USERS)
                        }

                        if (set_users_item.isVisible()) {
                            set_users_item.setOnClickListener {
                                findNavController().navigate(
                                    R.id.fragment_photos_link_add_users,
                                    bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle)
                                )
                            }

                            // A null collaborator list counts as zero, so the plural text is still
                            // formatted with a valid quantity.
                            requireView().findViewById<AppCompatTextView>(R.id.users_title)!!.text =
                                this@CreateLinkFragment.resources.getQuantityString(
                                    R.plurals.l_common_userAccess,
                                    config.collaborators?.size ?: 0,
                                    config.collaborators?.size ?: 0
                                )
                        }

                        // A user-list link needs at least one collaborator; other types outside
                        // the two checked below are always allowed.
                        requireView().findViewById<AppCompatButton>(R.id.btn_create_link)!!.isEnabled =
                            when (config.type) {
                                Type.LIST_OF_USERS -> !config.collaborators.isNullOrEmpty()
                                // Because && binds tighter than ||, this passes with a non-empty
                                // password, or when editing an existing link that is not in
                                // creation, where the server already holds a password.
                                Type.PASSWORD_PROTECTED -> !config.password.isNullOrEmpty() || navArgs.editMode && ShareLinkHelper.isCreatingLink.not()
                                else -> true
                            }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only new links qualify, and only once an expiry is set and the baseline exists;
        // returning from the expiration screen resumes this fragment and reaches this check.
        if (navArgs.editMode.not() && ShareLinkHelper.configState.value.expires.isNullOrBlank().not() && ::unmodifiedConfig.isInitialized) {
            // Compares with the baseline so that the hint follows an actual change of expiry
            // rather than any expiry being present.
            if (ShareLinkHelper.configState.value.expires != unmodifiedConfig.expires) {
                // The hint is shown only once per app run
                if (App.linkExpiredNotificationShown.not()) {
                    Toasts.showSuccessWithDuration(
                        activity,
                        getString(R.string.l_notification_afterLinkExpired),
                        3000L
                    )
                    App.linkExpiredNotificationShown = true
                }
            }
        }
    }
    // Asks for confirmation before leaving when the link settings were changed
    private fun onBack() {
        // Null and empty count as equal for expiry and password, so a baseline of null and a
        // current "" still compare as unchanged; collaborators go through the helper's list
        // comparison.
        val isConfigsEquals =
            ShareLinkHelper.areListsEqual(unmodifiedConfig.collaborators, ShareLinkHelper.configState.value.collaborators) &&
                    (unmodifiedConfig.expires.isNullOrEmpty() && ShareLinkHelper.configState.value.expires.isNullOrEmpty() ||
                            unmodifiedConfig.expires == ShareLinkHelper.configState.value.expires) &&
                    (unmodifiedConfig.password.isNullOrEmpty() && ShareLinkHelper.configState.value.password.isNullOrEmpty() ||
                            unmodifiedConfig.password == ShareLinkHelper.configState.value.password) &&
                    unmodifiedConfig.permission == ShareLinkHelper.configState.value.permission &&
                    unmodifiedConfig.type == ShareLinkHelper.configState.value.type
        // Any difference asks for confirmation; dismissing or cancelling keeps the user on this
        // screen.
        if (isConfigsEquals.not()) {
            Dialogs.showMessageDialog(
                context = context,
                message = getString(R.string.l_common_changesMadeNo),
                title = getString(R.string.l_common_cancelProcessTitle),
                yesResId = R.string.a_common_confirm,
                noResId = R.string.a_common_cancel,
                onDialogCallback = object : Dialogs.DialogCallback {
                    override fun onDismissed() {}
                    // Only the confirm button leaves, discarding the changed settings without
                    // sending them.
                    override fun onPositiveClick() {
                        navigateBackSafely()
                    }
                }
            )
        } else {
            navigateBackSafely()
        }
    }
    companion object {
        const val CONST_ZERO = 0
    }
}
