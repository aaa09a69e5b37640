/*
 * Lets the user build the list of people a shared link is given to, by typing an email or picking
 * from device contacts, and passes that list to ShareLinkHelper when confirm is pressed. The list
 * starts from saved instance state or from ShareLinkHelper.configState. Every add or remove
 * follows the same path: change the collaborators list, rebind the added-collaborators adapter,
 * then call updateConfirmState, which enables confirm only while the list differs from the stored
 * config. Typing in query_txt normalizes the text, filters the contacts that updateInputMode
 * loaded, and shows the matches in place of the collaborator list. Tapping a match or pressing
 * search sends the text through submitQuery, which checks it against the kind of login stored in
 * Prefs before addCollaboratorByInput adds it with view-only permission.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.navargs.CollaboratorsFragmentArgs
import app.navargs.ContactInfo
import app.navargs.ContactNameComparator
import app.navargs.PermissionChangeListener
import com.evsatro.evsatro.LoginValidationTools
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.hasContactsPermission
import com.evsatro.evsatro.tool.hideKeyboard
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.addTextChangeListener
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.removeWhitespace
import com.evsatro.evsatro.ui.utils.requestFocusForEditText
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.utils.showKeyboard
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_link_add_collaborators.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollaboratorsFragment : PhotosBaseFragment() {

    private val navArgs: CollaboratorsFragmentArgs by navArgs()
    /**
     * Device contacts, filled once by updateInputMode and searched by the text listener. The list
     * stays empty until the background load finishes, so text typed earlier matches nothing.
     */
    private val contacts: MutableList<ContactInfo> = mutableListOf()
    /**
     * Working copy that this screen edits. It reaches ShareLinkHelper only when confirm is
     * pressed, and it is saved across recreation under COLLABORATORS_KEY.
     */
    var collaborators: ArrayList<SharedLinkItem.Collaborator> = arrayListOf()
    /**
     * Removing an item edits the list in place, binds that same list object to the adapter again,
     * then rechecks whether confirm should be enabled.
     */
    val collaboratorsAdapter: CollaboratorsAddedAdapter = CollaboratorsAddedAdapter(
            onItemClick = { collaborator, _ ->
                collaborators.remove(collaborator)
                collaboratorsAdapter.collaborators = collaborators
                collaboratorsAdapter.notifyDataSetChanged()
                updateConfirmState()
            },
            onPermissionClick = { collaborator, position ->
                val view = layoutInflater.inflate(R.layout.dialog_collaborator_permission, null) as RadioGroup
                view.tag = true
                val newPermission = if (collaborator.permission == SharedLinkItem.Permission.VIEW_ONLY) {
                    // Any permission other than VIEW_ONLY falls to the editor option below, so the
                    // dialog opens on the collaborator's current setting.
                    R.id.perm_viewer
                } else {
                    R.id.perm_editor
                }
                view.check(newPermission)

                val dlg = Dialogs.showViewDialog(requireContext(), view, collaborator.phoneOrEmail)

                view.setOnCheckedChangeListener(
                        PermissionChangeListener(dlg, this, position, collaborator)
                )
            },
    ).apply { stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY }
    /**
     * A tapped search result goes to submitQuery exactly as typed text does, so it gets the same
     * validation.
     */
    private val searchAdapter: ContactsSearchAdapter = ContactsSearchAdapter { submitQuery(it) }
            .apply { stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY }
    /**
     * Set when the contact load starts and checked by updateInputMode, so a later onResume does
     * not start a second load.
     */
    private var isFetchingContacts: Boolean = false
    /**
     * Stays null until onToolbarReady, so updateConfirmState leaves the button alone before then.
     */
    private var confirmButton: View? = null
    /**
     * Last text from the field with whitespace removed. The IME search action submits this value,
     * not the normalized one.
     */
    private var query: String = ""
    private var isPhoneQuery: Boolean = false
    /**
     * Text written back into the field. It also decides whether the clear button shows.
     */
    private var normalizedQuery: String? = null

    // Phone login mode is currently always off
    private val phoneMode by lazy {
        checkPhonePrefix(authLogin)
        false
    }
    /**
     * Login of the signed-in account, or empty when the preference is missing. Whether it is a
     * valid email decides the hint, how submitted input is validated, and which contacts are kept.
     */
    private val authLogin by lazy { Prefs.preferences.getString("auth_login", null) ?: "" }
    /**
     * Error toast shown for five seconds. Its action asks for READ_CONTACTS again, with an empty
     * callback for the result.
     */
    override val onResumeAction: (() -> Unit)? = {
        Toasts.showError(
                requireActivity(),
                getString(R.string.l_notification_contactsPermNotGranted),
                getString(R.string.l_notification_allowContactsPerm),
                5000L
        ) { requestPermissions(arrayOf(READ_CONTACTS_PERM)) {} }
    }
    override val stubLayoutRes: Int = R.layout.fragment_link_add_collaborators
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_back_confirm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored state takes priority over the shared config, so edits survive recreation. A
        // fresh screen clears the list and reloads it from the config, and addCollaborator drops
        // any entry whose phoneOrEmail repeats.
        if (savedInstanceState != null) {
            collaborators = savedInstanceState.getParcelableArrayList(COLLABORATORS_KEY) ?: arrayListOf()
        } else {
            collaborators.clear()
            ShareLinkHelper.configState.value.collaborators?.forEach {
                addCollaborator(it)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_common_usersAccessTitle)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { activity?.onBackPressed() }
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.text = navArgs.toolbarSubtitle
        // Confirm starts disabled and is enabled again only by updateConfirmState after an add or
        // remove.
        confirmButton = toolbar.findViewById<View>(R.id.toolbar_confirm)?.apply { isEnabled = false }
        confirmButton?.setOnClickListener {
            // Passes a new list built from the working list, not the working list itself.
            ShareLinkHelper.setCollaborators(collaborators.toList())
            requireActivity().onBackPressed()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        search_results.apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            adapter = searchAdapter
        }

        query_txt.apply {
            // Runs on every edit. It strips whitespace, normalizes phone input, filters contacts,
            // and writes the normalized text back into the field.
            addTextChangeListener { s ->
                val isNestedNumber = query == LoginValidationTools.phoneFirstChar
                // When the previous query was exactly the phone prefix and the edit made the text
                // shorter, the whole field is cleared instead of leaving part of the prefix.
                val likeDeletion =
                        isNestedNumber && s.removeWhitespace().length < query.length
                query = if (likeDeletion) EMPTY_STRING else s.toString().removeWhitespace()
                // A query counts as a phone query only in phone mode and only when it starts with
                // a plus or a digit.
                isPhoneQuery = phoneMode
                        && query.isNotBlank()
                        && (query.first() == PLUS_SIGN || query.first().isDigit())

                // Only the first character may be a plus; everywhere else only digits survive. For
                // example, "+1(2)3" becomes "+123".
                val qryWithoutNoize = if (isPhoneQuery && query.isNotBlank()) {
                    query.filterIndexed { i, char ->
                        when {
                            i == 0 -> char == PLUS_SIGN || char.isDigit()
                            else -> char.isDigit()
                        }
                    }
                } else query
                // A phone query gets the current prefix and is cut to the prefix length
                val normalized = when {
                    isPhoneQuery && qryWithoutNoize.isNotBlank() -> {
                        val nmrOnly = qryWithoutNoize.removeWhitespace()
                        // replacePhoneFirstChar decides whether to drop the first character or to
                        // remove the old prefix, before the current prefix is put back in front.
                        val (replaceOldCode, oldFirstChar) = LoginValidationTools.replacePhoneFirstChar(nmrOnly)
                        LoginValidationTools.phoneFirstChar = oldFirstChar
                        val fixedTail = if (replaceOldCode) {
                            nmrOnly.substring(1)
                        } else {
                            nmrOnly.removePrefix(oldFirstChar)
                        }
                        (LoginValidationTools.phoneFirstChar + fixedTail).let {
                            if (it.length > LoginValidationTools.phoneFirstChar.length) {
                                it.substring(0, LoginValidationTools.phoneFirstChar.length)
                            } else it
                        }
                    }
                    else -> qryWithoutNoize
                }
                normalizedQuery = normalized
                // The prefix is removed before matching, so contacts match on the characters after
                // it. Text no longer than the prefix searches for nothing.
                val normalizedQueryPrepared = if (isPhoneQuery && normalized.isNotBlank()) {
                    if (normalized.length > LoginValidationTools.phoneFirstChar.length) {
                        normalized
                            .removePrefix(LoginValidationTools.phoneFirstChar)
                            .lowercase(Locale.ROOT)
                            .removeWhitespace()
                    } else {
                        EMPTY_STRING
                    }
                } else normalized.lowercase(Locale.ROOT).removeWhitespace()

                if (normalizedQueryPrepared.isBlank()) {
                    setSearchResults(null)
                } else {
                    val filtered = contacts
                        .filter {
                            it.name.lowercase(Locale.ROOT).contains(normalizedQueryPrepared)
                                    || it.phoneOrEmail.contains(normalizedQueryPrepared)
                        }
                        .sortedWith(ContactNameComparator())
                    setSearchResults(filtered)
                }
                // Replacing the text moves the caret, so its position is recomputed. A caret
                // inside the text stays where it was, and a caret at the end moves to the end of
                // the new text. For example, "a b" with the caret at 3 becomes "ab" with the caret
                // at 2. A caret exactly at the prefix length is kept, and coerceIn holds the
                // result within 0..newLen.
                if (normalizedQuery != s) {
                    val prefixLen = LoginValidationTools.phoneFirstChar.length
                    val newLen = normalizedQuery?.length ?: 0
                    var selectionStart = selectionStart
                    if (selectionStart != prefixLen) {
                        selectionStart += if (selectionStart < text!!.length) {
                            0
                        } else newLen - selectionStart
                    }
                    setText(normalizedQuery, TextView.BufferType.EDITABLE)
                    setSelection(selectionStart.coerceIn(0, newLen))
                }
                clear_text_btn?.setVisibleOrGone(!normalizedQuery.isNullOrBlank())
            }
        }
        clear_text_btn.setOnClickListener { query_txt?.setText(EMPTY_STRING) }

        // The search action submits the whitespace-free query when it is not blank and is always
        // consumed. Other actions are left to default handling.
        query_txt.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    if (!query.isNullOrBlank()) {
                        submitQuery(query)
                    }
                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        collaborators_rv.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = collaboratorsAdapter
        }

        // Without contacts permission, the grant button shows and the field accepts numbers only.
        // After the user responds to the request, updateInputMode runs again, so the input type,
        // hint and contact load follow the new permission state. updateInputMode, called from
        // onResume, also sets the input type again.
        allow_access_btn.apply {
            setVisibleOrGone(!hasContactsPermission())
            if (this.isVisible()) {
                query_txt.inputType = InputType.TYPE_CLASS_NUMBER
                this.setOnClickListener { requestPermissions(arrayOf(READ_CONTACTS_PERM)) { updateInputMode() } }
            } else {
                query_txt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
        }
        mobile_description?.setVisibleOrGone(collaborators.isEmpty() && phoneMode)
        updateHint()
        // Restored or config-loaded collaborators are bound here, because onCreate ran before the
        // list view existed.
        if (collaborators.isNotEmpty()) {
            collaboratorsAdapter.collaborators = collaborators
            collaboratorsAdapter.notifyDataSetChanged()
        }
        requestFocusForEditText(query_txt)
    }

    override fun onResume() {
        super.onResume()
        updateInputMode()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the working list so that onCreate can restore it instead of reloading from the
        // config.
        outState.putParcelableArrayList(COLLABORATORS_KEY, collaborators)
    }

    /**
     * Refreshes the field for the current permission state and loads device contacts off the main
     * thread. With phoneMode false, the field always takes email-address text.
     */
    fun updateInputMode() {
        allow_access_btn.setVisibleOrGone(!hasContactsPermission())
        query_txt.run {
            inputType = if (!phoneMode) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            } else {
                if (hasContactsPermission()) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_NUMBER
                }
            }
        }
        updateHint()
        showKeyboard(query_txt)
        // The load runs only with permission, only while the contact list is empty, and only when
        // no load has already been started.
        if (!hasContactsPermission() || (contacts.isNotEmpty() || isFetchingContacts)) return
        isFetchingContacts = true
        lifecycleScope.launch(Dispatchers.IO) {
            // The phone and email queries run concurrently in the IO scope. Each builds a map
            // keyed by number or email, so a number listed under two names keeps the last name
            // read.
            val contactsWithNumbersDeferred = async {
                val map = hashMapOf<String, String>()
                appContext
                        .contentResolver
                        .query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                PROJECTIONS_MOBILE, null, null, null
                        )
                        ?.use { it.run {
                            if (count > 0) {
                                val nameIdx = getColumnIndex(PROJECTION_NAME)
                                val numberIdx = getColumnIndex(PROJECTION_NUMBER)
                                while (moveToNext()) {
                                    val number = getString(numberIdx)
                                    val name = getString(nameIdx)
                                    map[number] = name
                                }
                            }
                        } }
                return@async map
            }
            val contactsWithEmailsDeferred = async {
                val map = hashMapOf<String, String>()
                appContext
                        .contentResolver
                        .query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                PROJECTIONS_EMAIL, null, null, null
                        )
                        ?.use { it.run {
                            if (count > 0) {
                                val nameIdx = getColumnIndex(PROJECTION_NAME)
                                // PROJECTION_NUMBER names the same data1 column as Email.DATA, so
                                // the email address is read through it.
                                val emailIdx = getColumnIndex(PROJECTION_NUMBER)
                                while (moveToNext()) {
                                    val email = getString(emailIdx)
                                    // Only addresses that pass CommonUtils.isEmailValid are
                                    // offered as contacts.
                                    if (CommonUtils.isEmailValid(email)) {
                                        val name = getString(nameIdx)
                                        map[email] = name
                                    }
                                }
                            }
                        } }
                return@async map
            }
            // Phone results are awaited only in phone mode or when the login is not a valid email.
            // Otherwise the phone query still runs but its map is discarded, so accounts with an
            // email login see only email contacts.
            val contactsWithNumbers = when {
                phoneMode || !CommonUtils.isEmailValid(authLogin) -> contactsWithNumbersDeferred.await()
                else -> null
            }

            if (!CommonUtils.isEmailValid(authLogin)) {
                checkPhonePrefix(authLogin)
            }
            val contactsWithEmails = contactsWithEmailsDeferred.await()
            // The shared contact list is replaced on the main thread, emails first and then
            // numbers, with each map entry becoming a ContactInfo.
            withContext(Dispatchers.Main) {
                contacts.clear()
                logVerbose("CollaboratorsFragment", "contacts with Emails: ${contactsWithEmails?.size ?: 0}")
                logVerbose("CollaboratorsFragment", "contacts with Phone Numbers: ${contactsWithNumbers?.size ?: 0}")
                contactsWithEmails?.forEach { contacts.add(ContactInfo(it.key, it.value)) }
                contactsWithNumbers?.forEach { contacts.add(ContactInfo(it.key, it.value)) }
            }
        }
    }

    /**
     * The hint follows the same choice as validation: a phone prompt in phone mode, an email
     * prompt for email logins, and a general add-user prompt otherwise.
     */
    private fun updateHint() {
        query_txt.setHint(
                getString(
                        when {
                            phoneMode ->
                                if (hasContactsPermission()) {
                                    R.string.l_common_enterPhoneOrName
                                } else R.string.l_common_enterPhoneplaceholder

                            CommonUtils.isEmailValid(authLogin) ->
                                R.string.l_common_addUserEmail
                            else -> R.string.l_common_addUser
                        }
                )
        )
    }

    /**
     * A duplicate phoneOrEmail is ignored without any message. Any other addition rebinds the
     * adapter and rechecks the confirm button.
     */
    private fun addCollaborator(collaborator: SharedLinkItem.Collaborator) {
        if (collaborators.find { it.phoneOrEmail == collaborator.phoneOrEmail } == null) {
            collaborators.add(collaborator)
            collaboratorsAdapter.collaborators = collaborators
            collaboratorsAdapter.notifyDataSetChanged()
            updateConfirmState()
        }
    }

    private fun addCollaboratorByInput(data: String) {
        hideKeyboard(query_txt)
        when {
            authLogin.isBlank() || !data.contains(authLogin) -> {
                when (collaborators.find { it.phoneOrEmail == data }) {
                    null -> {
                        addCollaborator(SharedLinkItem.Collaborator(data, SharedLinkItem.Permission.VIEW_ONLY))
                        query_txt.setText(EMPTY_STRING, TextView.BufferType.EDITABLE)
                    }
                    else -> Toasts.showError(
                            requireActivity(),
                            getString(R.string.l_notification_userAdded)
                    )
                }
            }
            else -> Toasts.showError(
                    requireActivity(),
                    getString(R.string.l_notification_cannotAddYourself)
            )
        }

    }

    /**
     * Returns true only when the input was handed to addCollaboratorByInput, even if that call
     * then refuses it as a duplicate or as the user's own login. With an email login, only a valid
     * email passes. With any other login, input containing '@' must be a valid email, and other
     * input returns false with no message.
     */
    fun submitQuery(data: String): Boolean {
        when {
            phoneMode -> {
                hideKeyboard(query_txt)
                Toasts.showError(requireActivity(), getString(R.string.l_common_incorrectPhoneNumberError))
            }
            CommonUtils.isEmailValid(authLogin) -> {
                when {
                    CommonUtils.isEmailValid(data) -> {
                        addCollaboratorByInput(data)
                        return true
                    }
                    else -> {
                        hideKeyboard(query_txt)
                        Toasts.showError(requireActivity(), getString(R.string.l_notification_incorrectEmailError))
                    }
                }
            }
            else -> {
                val isEmailInput = data.indexOf(ARROBA_SIGN) >= 0
                val isValidInput = when {
                    isEmailInput -> CommonUtils.isEmailValid(data)
                    else -> {
                        checkPhonePrefix(data)
                        false
                    }
                }
                if (isValidInput) {
                    addCollaboratorByInput(data)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Confirm is enabled only while the working list differs from the stored config, so reverting
     * every change disables it again.
     */
    fun updateConfirmState() {
        mobile_description?.setVisibleOrGone(collaborators.isEmpty() && phoneMode)
        confirmButton?.run {
            isEnabled = !ShareLinkHelper.areListsEqual(collaborators, ShareLinkHelper.configState.value.collaborators)
        }
    }

    /**
     * The update waits until the fragment is at least started. Results and the collaborator
     * section take turns: a non-empty list shows results, while null or empty shows the
     * collaborators, which are refreshed after their next layout.
     */
    private fun setSearchResults(list: List<ContactInfo>?) {
        lifecycleScope.launchWhenStarted {
            searchAdapter.contacts = list
            searchAdapter.notifyDataSetChanged()
            search_results?.setVisibleOrGone(list != null && list.isNotEmpty())
            collaborators_layout?.setVisibleOrGone(list == null || list.isEmpty())
            if (collaborators.size > 0) {
                collaborators_layout.doOnLayout { collaboratorsAdapter.notifyDataSetChanged() }
            }
        }
    }

    // Reads the current phone prefix for a non-blank login
    private fun checkPhonePrefix(login: String) {
        if (login.isNotBlank()) {
            LoginValidationTools.phoneFirstChar
        }
    }


    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private const val COLLABORATORS_KEY = "collaborators_list"
        private const val READ_CONTACTS_PERM = android.Manifest.permission.READ_CONTACTS
        private const val EMPTY_STRING = ""
        private const val PLUS_SIGN = '+'
        private const val ARROBA_SIGN = '@'
        private val PROJECTIONS_MOBILE = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        private val PROJECTIONS_EMAIL = arrayOf(
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA
        )
        /**
         * Column names used to read both cursors. Phone.DISPLAY_NAME and Email.DISPLAY_NAME name
         * the same column, so one constant works for both.
         */
        private const val PROJECTION_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        private const val PROJECTION_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER
    }

}
