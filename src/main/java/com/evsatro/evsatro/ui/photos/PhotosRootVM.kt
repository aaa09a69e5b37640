/*
 * Holds the state behind the photo screens. It picks the personal or family library objects once,
 * from the saved instance type, builds cached paging flows from them, and feeds search, album and
 * timeline results into state flows and live data that the screens observe. Actions on selected
 * photos or albums become PhotoAction objects passed to PhotosBlockingOperationHandler. Search
 * runs in two steps: an Rx call prepares results in the library, and on completion a coroutine
 * copies the matching paging flow into photosTabFlow or albumsTabFlow. onCleared disposes the Rx
 * subscriptions, cancels the paging scope and jobs, and closes the paging thread.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import photos.action.PhotoAction
import android.content.Context
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.wizard.PhotosWizardScreen
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.evsatro.cloudikephotos.core.search.Search
import com.evsatro.cloudikephotos.core.search.SuggestionQueryConfig
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.evsatro.cloudikephotos.core.timeline.TimelineTrash
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.SharedLinks
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R
import albums.actions.AlbumsActionEvents
import app.ui.shared.ConsumableEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import search.SearchPlaceholderInfo
import search.SearchUiState
import java.io.File
import java.util.concurrent.Executors
import javax.inject.Inject

class PhotosRootVM @Inject constructor(
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * SupervisorJob, so a failure in one cached paging flow does not cancel the others; it is
     * cancelled only in onCleared.
     */
    private val rootJob = SupervisorJob()

    // scope the paging flows are cached in, backed by a single thread
    private val pagingDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Every lazy paging flow below is cachedIn this scope, so collectors of the same flow share
     * one upstream and its loaded pages until onCleared cancels rootJob.
     */
    val pagingScope =
        CoroutineScope(pagingDispatcher + rootJob)

    /**
     * Both filters are only written into the timeline by applyFilters; setting these fields alone
     * changes nothing on screen.
     */
    var uploadStatusFilter: TimelineFilter.ByUploadStatus = TimelineFilter.ByUploadStatus.NOT_SET
    var mediaTypeFilter: TimelineFilter.ByMediaType = TimelineFilter.ByMediaType.NOT_SET

    var searchMode = 1

    // Search screen state flow; searchTabState keeps the state before the last change
    @set:JvmName("assignSearchTabState")
    var searchTabState: SearchTabState = SearchTabState.SUGGESTIONS_NOT_EDITABLE

    /**
     * Starts on the timeline/albums screen; the screens move the wizard by writing this flow.
     */
    val wizardScreenFlow = MutableStateFlow(PhotosWizardScreen.TIMELINE_ALBUMS)
    private val wrappedEventFlow = MutableStateFlow(ConsumableEvent<Any?>(null))
    // set when the photos wizard asks for the media permission; handled once by the home screen
    val requestPermissionsFlow = MutableStateFlow(ConsumableEvent(false))
    /**
     * Backing flow for searchTabFlow; only setSearchTabState writes it, so searchTabState stays
     * one step behind it.
     */
    private val searchTabStateFlow = MutableStateFlow(SearchTabState.SUGGESTIONS_NOT_EDITABLE)

    // Live data flows
    val searchStateEvents = MutableLiveData<SearchUiState>()
    private val selectSearchPlaceholderLD = MutableLiveData<SearchPlaceholderInfo?>()
    private val suggestionDataFlow = MutableLiveData<SuggestionContainer>()
    val textEvents = MutableLiveData<String?>()
    val photosEvents = MutableLiveData<List<PhotoItem>>()

    /** Switches automatic photo backup from the photo screens. */
    val autoupload = AutoUploadSwitch()

    /**
     * Stateless; the only state it touches is in Prefs and PhotosHelper, so one instance per model
     * is enough.
     */
    class AutoUploadSwitch {
        /**
         * Stores the setting, passes it to the photos library and, when switched on, gives
         * errored photos another try. The callback gets the stored value or the failure.
         */
        fun setEnabled(enabled: Boolean, callback: (Result<Boolean>) -> Unit) {
            // runCatching turns an exception from any step into a failed Result; the callback runs
            // synchronously on the caller's thread.
            callback(runCatching {
                // Written first, so if updateUploadConfiguration then throws, Prefs keep the new
                // value while the callback receives the failure.
                Prefs.isAutouploadEnabled = enabled
                PhotosHelper.updateUploadConfiguration()
                if (enabled) PhotosHelper.activatePersonalUpload()
                enabled
            })
        }
    }

    // search results
    val photosTabFlow = MutableStateFlow<PagingData<PhotoItem>?>(null)
    /**
     * Holds the current albums result of whichever search or shared-albums view last wrote it;
     * cancelAllJobs resets it to null.
     */
    val albumsTabFlow = MutableStateFlow<PagingData<AlbumItem>?>(null)
    val albumsTab: StateFlow<PagingData<AlbumItem>?> = albumsTabFlow.asStateFlow()

    val wizardScreen = wizardScreenFlow.asStateFlow()
    val wrappedEvent = wrappedEventFlow.asStateFlow()

    /**
     * Plain HashMap keyed by album id; nothing in this model fills or reads it.
     */
    val albumItemsById = HashMap<String, AlbumItem>()

    // actions posted by the albums action sheet; each is handled once
    val events = MutableStateFlow<ConsumableEvent<AlbumsActionEvents?>>(ConsumableEvent(null))

    // albums selected on the albums screens
    val selectedAlbumItems = HashMap<String, AlbumItem>()

    val searchTabFlow = searchTabStateFlow.asStateFlow()

    val searchStateData: LiveData<SearchUiState> = searchStateEvents
    val searchQueryData: LiveData<SearchPlaceholderInfo?> = selectSearchPlaceholderLD
    val suggestionsData: LiveData<SuggestionContainer> = suggestionDataFlow
    val textData: LiveData<String?> = textEvents
    val photosData: LiveData<List<PhotoItem>> = photosEvents

    /**
     * Exposed as a Lazy so searchSimilarPhoto can pass the same value on; if the key is absent the
     * value is null, isPersonalInstance returns false and every lazy object below takes the family
     * variant.
     */
    val instanceTypeLazy = lazy {
        savedStateHandle.get<PhotosHelper.PhotosInstanceType>("photosInstanceType")
    }
    private val photosInstanceType by instanceTypeLazy

    // lazy exposers
    val timeline: Timeline by lazy {
        // Chosen on first access and fixed afterwards, so the instance type must be in
        // savedStateHandle before any screen touches timeline.
        if (isPersonalInstance())
            PhotoManager.timeline
        else
            PhotoManager.familyTimeline
    }
    val timelineTrash: TimelineTrash by lazy {
        if (isPersonalInstance())
            PhotoManager.timelineTrash
        else
            PhotoManager.familyTimelineTrash
    }
    val search: Search by lazy {
        if (isPersonalInstance())
            PhotoManager.search
        else
            PhotoManager.familySearch
    }
    val albums: Albums by lazy {
        if (isPersonalInstance())
            PhotoManager.albums
        else
            PhotoManager.familyAlbums
    }
    val share: SharedLinks by lazy {
        if (isPersonalInstance())
            PhotoManager.sharedLinks
        else
            PhotoManager.familySharedLinks
    }

    /**
     * True when either filter is set, not only the upload-status one; see applyFilters.
     */
    private val uploadFilterActiveFlow = MutableStateFlow(false)
    val uploadFilterActive: StateFlow<Boolean> = uploadFilterActiveFlow.asStateFlow()
    val mediaFilterActiveFlow = MutableStateFlow(false)
    val mediaFilterActive: StateFlow<Boolean> = mediaFilterActiveFlow.asStateFlow()

    // paging instances
    val timelineFlow by lazy {
        // Lazy, so the paging source is created on first collection and then reused for the
        // model's whole life.
        timeline.createPagingFlow().cachedIn(pagingScope)
    }
    val albumsFlow by lazy {
        albums.createPagingAlbumsFlow().cachedIn(pagingScope)
    }
    val memoriesFlow by lazy {
        albums.createPagingSeasonalAlbumsFlow().cachedIn(pagingScope)
    }
    val shortMemoriesFlow by lazy {
        albums.createPagingSeasonalAlbumsFlow(4).cachedIn(pagingScope)
    }

    /**
     * Search flows read whatever results the last searchBySuggestion call left in the library;
     * collect them only after that call completes.
     */
    val _searchPhotosFlow by lazy { search.createPagingPhotosFlow().cachedIn(pagingScope) }
    val timelineFilteredFlow by lazy { timeline.createFilteredPagingFlow().cachedIn(pagingScope) }
    val _timelineTrashFlow by lazy { timelineTrash.createPagingFlow().cachedIn(pagingScope) }
    val _searchAlbumsFlow by lazy { search.createPagingAlbumsFlow().cachedIn(pagingScope) }
    val _sharedWithMeFlow by lazy { albums.createPagingSharedWithMeAlbumsFlow().cachedIn(pagingScope) }
    val _mySharedAlbumsFlow by lazy { albums.createPagingSharedAlbumsFlow().cachedIn(pagingScope) }

    // collectors and jobs
    var timelineSearchJob: Job? = null
    /**
     * Each job field holds the collector last started for a view; every starter cancels the old
     * job first so only one collector writes to a tab flow.
     */
    var photosSearchJob: Job? = null
    var albumsJob: Job? = null
    var albumsSearchJob: Job? = null
    var contentJob: Job? = null
    var mySharedAlbumsJob: Job? = null
    var sharedWithMeJob: Job? = null

    // Rx Java
    private var suggestionDisposable: Disposable? = null
    /**
     * Reused while it is live: getFlashbacksContent starts a new chain only when this is null or
     * disposed.
     */
    var flashbacksDisposable: Disposable? = null
    private var searchSuggestionDisposable: Disposable? = null
    private var sharedWithMeDisposable: Disposable? = null

    // last album content flow and the album it belongs to
    var currentAlbumId: String? = null
    /**
     * Not cachedIn pagingScope; it is kept only so repeated requests for the same album return the
     * same flow.
     */
    var currentPageFlow: Flow<PagingData<PhotoItem>>? = null

    // store selected photos
    val selectedPhotoItems: HashMap<Any, PhotoItem>
        get() = App.selectedPhotoItems

    /**
     * False for a family instance and also when no instance type was saved.
     */
    fun isPersonalInstance(): Boolean =
        photosInstanceType == PhotosHelper.PhotosInstanceType.PERSONAL

    /**
     * Caches one album at a time. Example: requesting A, then A again, returns the same flow;
     * requesting A, B, then A builds a new flow for the last call, because B replaced the cache.
     */
    fun getAlbumContentFlow(albumId: String): Flow<PagingData<PhotoItem>> {
        if (currentAlbumId == albumId) {
            currentPageFlow?.let { return it }
        }
        currentAlbumId = albumId
        val flow = albums.createPagingAlbumContentFlow(albumId)
        currentPageFlow = flow
        return flow
    }

    /**
     * Clears the query shown in the search field by posting a placeholder with empty text.
     */
    fun resetSearchQuery() {
        selectSearchPlaceholderLD.value = SearchPlaceholderInfo("", -1)
    }

    /**
     * A null suggestion list counts as no suggestions.
     */
    fun hasAlbumSuggestions(container: SuggestionContainer) =
        container.albumSuggestions?.isNotEmpty() == true

    /**
     * Always uses the personal timeline, whatever the instance type. The content's `!!` requires
     * the app's flashbacks content to be loaded before this is called, or it throws.
     */
    fun getFlashbacksContent() {
        if (flashbacksDisposable == null || flashbacksDisposable!!.isDisposed) {
            val personalTimeline = PhotoManager.timeline
            val flashbacks = App.instance.flashbacksContent.value.content!!
            val obs =
                personalTimeline.createObservableForPhotosWithBackendIds(flashbacks.listIds)
                    .subscribeOn(Schedulers.io())
            // The first stage emits an Observable of photo lists. On success the outer disposable
            // is replaced by the inner subscription, whose lists are posted to photosEvents from
            // the background thread. Errors at either stage are dropped, and no value is posted.
            flashbacksDisposable = obs.subscribeBy(
                onError = { },
                onSuccess = { observable ->
                    flashbacksDisposable?.dispose()
                    flashbacksDisposable = observable.subscribeBy(
                        onNext = { photosEvents.postValue(it) }
                    )
                }
            )
        }
    }

    /**
     * selectedPhotoItems reads App.selectedPhotoItems, so the selection is shared by every
     * instance of this model, personal or family; toList copies it at the time of the call.
     */
    fun addSelectedToAlbum(albumId: String) {
        val photosToAdd = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.AlbumItemsAction(albums, albumId, photosToAdd)
        )
    }

    fun renameAlbum(album: AlbumItem, name: String?) {
        PhotosBlockingOperationHandler.handle(PhotoAction.AlbumItemAction(albums, album, name))
    }

    /** Moves the items to the trash; the job ends once the operation is posted. */
    fun deleteItems(items: List<PhotoItem>): Job = viewModelScope.launch {
        // Launched in viewModelScope, so the handler call runs on the main dispatcher and the
        // returned job finishes once handle returns.
        PhotosBlockingOperationHandler.handle(PhotoAction.TimelineItemsAction(timeline, items))
    }

    /** Restores the items from the trash. */
    fun restoreItems(items: List<PhotoItem>): Job = viewModelScope.launch {
        PhotosBlockingOperationHandler.handle(PhotoAction.TrashItemsAction(timelineTrash, items))
    }

    /** Shares the items by a public link. */
    fun shareSelected(items: List<PhotoItem>) {
        PhotosBlockingOperationHandler.handle(PhotoAction.ShareItemsAction(share, items, null))
    }

    fun addItemsToAlbum(albumId: String, items: List<PhotoItem>) {
        PhotosBlockingOperationHandler.handle(PhotoAction.AddItemsToAlbumAction(albums, albumId, items))
    }

    /** Creates a new album named name from the items. */
    fun createAlbum(name: String, items: ArrayList<PhotoItem>) {
        PhotosBlockingOperationHandler.handle(PhotoAction.AddPhotosToAlbumAction(albums, name, items))
    }

    // Set when the info action of the photo sheet is chosen.
    var isNeedCheckMenu = false

    /** Copies the selected photos of someone else's album into the user's own timeline. */
    fun toggleSelectedToMyCloud(context: Context) {
        // context is not used; the action carries only a copy of the selected photos.
        PhotosBlockingOperationHandler.handle(PhotoAction.PhotosAction(selectedPhotoItems.values.toList()))
    }

    /**
     * Opens the similar-photos search for the selected photo; a photo not uploaded yet has no
     * backend id to search by, so the screen that turns on auto upload opens instead.
     */
    fun searchSimilarPhoto(activity: FragmentActivity) {
        val navController = Navigation.findNavController(activity, R.id.photos_host_fragment)
        // Requires at least one selected photo, since first() throws on an empty map; with several
        // selected, the HashMap's iteration order decides which photo is checked.
        if (selectedPhotoItems.values.first().backendId != null) {
            navController.navigate(R.id.fragment_photos_search_similar, bundleOf("type" to instanceTypeLazy.value))
        } else {
            navController.navigate(R.id.fragment_photos_similar_enable_autoupload)
        }
    }

    /** Keeps the selected photos on the phone: downloaded into the app's own folder. */
    fun offlineSelectedPhotos() {
        // mkdirs returns false if the folder already exists; that result is ignored, and downloads
        // go to the same folder on every call.
        val dir = File(App.instance.filesDir, "offline_photos").apply { mkdirs() }
        timeline.operations.downloadPhotos(selectedPhotoItems.values.toList(), dir.path)
    }

    /**
     * Posts a PhotosAction with a copy of the current selection; an empty selection still posts an
     * action with an empty list.
     */
    fun dispatchSelectedPhotosOne() {
        val photos = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.PhotosAction(photos)
        )
    }

    fun dispatchSelectedPhotosTwo() {
        val photos = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.DeletePhotosAction(photos)
        )
    }

    fun dispatchSelectedTimelineOp() {
        val photos = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.TimelineItemsAction(timeline, photos)
        )
    }

    /**
     * Note the pairing: this one posts RestoreItemsAction, while dispatchSelectedTrashRestore
     * below and restoreItems post TrashItemsAction.
     */
    fun dispatchSelectedTrashOp() {
        val photos = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.RestoreItemsAction(timelineTrash, photos)
        )
    }

    fun dispatchSelectedTrashRestore() {
        val photos = selectedPhotoItems.values.toList()
        PhotosBlockingOperationHandler.handle(
            PhotoAction.TrashItemsAction(timelineTrash, photos)
        )
    }

    /*

    Sharing: each call posts one operation, whose result the screens get from the handler's state.

    */

    fun removeSharedLink(linkId: String?) {
        PhotosBlockingOperationHandler.handle(PhotoAction.ShareLinkAction(share, linkId))
    }

    /**
     * The password is sent only when it was changed (passwordSetSpecified). The link keeps the type chosen on the
     * create-link screen, which the edit checks the password against.
     */
    fun updateSharedLink(
        linkId: String?,
        expires: String?,
        passwordSet: String?,
        passwordSetSpecified: Boolean,
        permission: SharedLinkItem.Permission?,
    ) {
        // The current configuration from ShareLinkHelper supplies the link type and collaborators;
        // only the expiry, permission and password come from the arguments.
        val config = ShareLinkHelper.configState.value
        // A user-list link's collaborators go along, so the edit adds, changes and removes them.
        val configuration = SharedLinkItem.Configuration(
            type = config.type,
            password = if (passwordSetSpecified) passwordSet else null,
            expires = expires,
            permission = permission,
            collaborators = if (config.type == SharedLinkItem.Type.LIST_OF_USERS) config.collaborators else null,
        )
        // Passes null where createSharedLink's album would go, so the edit targets the link by
        // linkId alone. Example: passwordSetSpecified false with passwordSet "x" sends password
        // null, leaving the stored password as it is.
        PhotosBlockingOperationHandler.handle(PhotoAction.ShareAlbumLinkAction(share, linkId, null, configuration))
    }

    /**
     * Shares the album, or the selected photos when there is no album. The link type follows
     * from what is given: a user list, a password, or neither (public).
     */
    fun createSharedLink(
        item: AlbumItem?,
        passwordSet: String?,
        expires: String?,
        privateUsers: List<SharedLinkItem.Collaborator>?,
        permission: SharedLinkItem.Permission?,
    ) {
        // Order decides the type. A non-null privateUsers wins even when a password is also given,
        // and an empty list still gives LIST_OF_USERS. The password is passed in the configuration
        // whatever the type.
        val type = when {
            privateUsers != null -> SharedLinkItem.Type.LIST_OF_USERS
            passwordSet != null -> SharedLinkItem.Type.PASSWORD_PROTECTED
            else -> SharedLinkItem.Type.PUBLIC
        }
        val configuration = SharedLinkItem.Configuration(type, passwordSet, expires, permission, privateUsers)
        // With no album, the selection is copied at call time; an empty selection shares an empty
        // list.
        PhotosBlockingOperationHandler.handle(
            if (item != null) PhotoAction.ShareAlbumAction(share, item, configuration)
            else PhotoAction.ShareItemsAction(share, selectedPhotoItems.values.toList(), configuration)
        )
    }

    /*

    Search

    */

    /** Runs action with the photos found, while owner is started. */
    fun subscribeSearchPhotosFlow(owner: LifecycleOwner, action: suspend (PagingData<PhotoItem>?) -> Unit) =
        owner.collectLatestWhenStarted(photosTabFlow, action)

    /** Runs action with the albums found, while owner is started. */
    fun subscribeSearchAlbumsFlow(owner: LifecycleOwner, action: suspend (PagingData<AlbumItem>?) -> Unit) =
        owner.collectLatestWhenStarted(albumsTabFlow, action)

    /**
     * Collects in viewModelScope, not a lifecycle scope, so it keeps writing albumsTabFlow while
     * the screen is stopped, until cancelled or cleared.
     */
    fun collectAlbumsSearchData() {
        albumsSearchJob?.cancel()
        albumsSearchJob = viewModelScope.launch {
            _searchAlbumsFlow.collectLatest { albumsTabFlow.value = it }
        }
    }

    fun collectPhotosSearchData() {
        photosSearchJob?.cancel()
        photosSearchJob = viewModelScope.launch {
            _searchPhotosFlow.collectLatest { photosTabFlow.value = it }
        }
    }

    fun fetchSuggestions(queries: Observable<String>) {
        // When the library is not ready, nothing happens, and any earlier suggestion subscription
        // stays active.
        if (PhotoManager.isPreparedToWork) {
            suggestionDisposable?.dispose()
            val suggestionsSearch = search
            var locale = Prefs.getLanguage()
            // Java reports Indonesian with the legacy code "in"; it is mapped to "id" before being
            // checked against the configured languages.
            if (locale == "in") locale = "id"
            val confLangs = App.instance.resources.getStringArray(R.array.languages)
            // An unknown or missing language falls back to the first entry of R.array.languages,
            // so that array must not be empty.
            if (locale == null || !confLangs.contains(locale)) {
                locale = confLangs[0]
            }
            suggestionDisposable = suggestionsSearch.chainSuggestionsObservable(
                queries,
                SuggestionQueryConfig(
                    locale,
                    1,
                    0L
                ))
                // The chain emits on the network thread; value is assigned on the main thread.
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { logDebug("PhotosRootVM", "suggestions: $it") },
                    onNext = {
                        logDebug("PhotosRootVM", "container: $it")
                        suggestionDataFlow.value = (it)
                    }
                )
        }
    }

    /**
     * The UI state is set at once, before the search completes; results reach the tab flows only
     * in onComplete, and an error leaves the state as set here.
     */
    fun searchSuggestion(suggestion: SuggestionItem, searchData: SearchPlaceholderInfo) {
        val isAlbumSuggestion = suggestion is AlbumSuggestionItem
        searchSuggestionDisposable?.dispose()
        searchSuggestionDisposable =
            search.searchBySuggestion(suggestion).subscribeBy(
                onError = { logDebug("PhotosRootVM", "searchBySuggestion $suggestion: $it") },
                onComplete = {
                    if (isAlbumSuggestion) collectAlbumsSearchData() else collectPhotosSearchData()
                }
            )
        selectSearchPlaceholderLD.value = searchData
        // Album suggestions show Loading(false) until the albums collector writes results; photo
        // suggestions go straight to Results.
        searchStateEvents.value = if (isAlbumSuggestion) {
            SearchUiState.Loading(false)
        } else {
            SearchUiState.Results
        }
    }

    /**
     * Example: with the flow at SUGGESTIONS_NOT_EDITABLE, calling this with SEARCH_RESULTS leaves
     * searchTabState at SUGGESTIONS_NOT_EDITABLE and the flow at SEARCH_RESULTS. The property
     * setter is renamed with JvmName because it would otherwise clash on the JVM with this
     * function's signature.
     */
    fun setSearchTabState(newState: SearchTabState){
        searchTabState = searchTabStateFlow.value
        searchTabStateFlow.value = newState
    }

    /** Shows the trash timeline in the photo results; Idle marks them as trash, not search. */
    fun showDeletedItems(owner: LifecycleOwner, searchText: SearchPlaceholderInfo) {
        setSearchTabState(SearchTabState.SEARCH_RESULTS)
        selectSearchPlaceholderLD.value = searchText
        searchStateEvents.value = SearchUiState.Idle
        timelineSearchJob?.cancel()
        // The job runs in the owner's lifecycleScope, so it ends with the owner's lifecycle,
        // unlike the viewModelScope collectors above.
        timelineSearchJob = owner.lifecycleScope.launch(block = DeletedItemsLifecycleCollector(owner, _timelineTrashFlow, this))
    }

    fun showMySharedAlbums(owner: LifecycleOwner, searchText: SearchPlaceholderInfo) {
        setSearchTabState(SearchTabState.SEARCH_RESULTS)
        selectSearchPlaceholderLD.value = searchText
        searchStateEvents.value = SearchUiState.Loading(false)
        mySharedAlbumsJob?.cancel()
        // collectLatestWhenStarted ties collection to the owner's started state; the returned job
        // replaces the previous one.
        mySharedAlbumsJob = owner.collectLatestWhenStarted(_mySharedAlbumsFlow) {
            albumsTabFlow.value = it
        }
    }

    fun showSharedWithMe(owner: LifecycleOwner, searchText: SearchPlaceholderInfo) {
        setSearchTabState(SearchTabState.SEARCH_RESULTS)
        selectSearchPlaceholderLD.value = searchText
        // Unlike the other views, it passes true to Loading; the state is not changed again here
        // when the fetch fails.
        searchStateEvents.value = SearchUiState.Loading(true)

        sharedWithMeDisposable?.dispose()
        // Collection of the shared-with-me flow starts only after the fetch completes; on error
        // nothing is collected and albumsTabFlow keeps its previous value.
        sharedWithMeDisposable =
            albums.fetchAlbumsSharedWithMe().completable.subscribeBy(
                onError = { },
                onComplete = {
                    sharedWithMeJob?.cancel()
                    sharedWithMeJob = owner.collectLatestWhenStarted(_sharedWithMeFlow) {
                        albumsTabFlow.value = it
                    }
                }
            )
    }

    /**
     * contentJob and the Rx subscriptions are left running; onCleared disposes the subscriptions
     * separately.
     */
    fun cancelAllJobs() {
        timelineSearchJob?.cancel()
        albumsJob?.cancel()
        albumsSearchJob?.cancel()
        mySharedAlbumsJob?.cancel()
        sharedWithMeJob?.cancel()
        photosSearchJob?.cancel()

        // Writing null makes subscribers of the tab flows receive null, so they can clear their
        // lists.
        photosTabFlow.value = null
        albumsTabFlow.value = null
    }

    override fun onCleared() {
        // Unsubscribe everything that won't end after scope ends
        suggestionDisposable?.dispose()
        flashbacksDisposable?.dispose()
        searchSuggestionDisposable?.dispose()
        sharedWithMeDisposable?.dispose()

        // Cancelling rootJob stops every cached paging flow; closing the dispatcher then shuts
        // down its single thread.
        rootJob.cancel()
        pagingDispatcher.close()

        // Reading timeline here creates it on first use, choosing personal or family, if no screen
        // accessed it before.
        timeline.forcePostMediaEvents()

        cancelAllJobs()
    }

    /**
     * The media type filter is kept as it was; only the upload status changes before both are
     * applied.
     */
    fun setUploadStatusAndApplyFilter(status: TimelineFilter.ByUploadStatus) {
        uploadStatusFilter = status
        applyFilters()
    }

    fun applyFilters() {
        // Replaces the whole filter each time. Example: upload status NOT_SET with a media type
        // set still marks uploadFilterActive as true.
        timeline.filter = TimelineFilter(uploadStatusFilter, mediaTypeFilter)

        uploadFilterActiveFlow.value =
            uploadStatusFilter != TimelineFilter.ByUploadStatus.NOT_SET || mediaTypeFilter != TimelineFilter.ByMediaType.NOT_SET
    }

    /**
     * The timeline re-reads permissions first, then PhotosHelper.reset runs.
     */
    fun recheckPermissionsAndRefresh() {
        timeline.recheckPermissions()
        PhotosHelper.reset()
    }
}
