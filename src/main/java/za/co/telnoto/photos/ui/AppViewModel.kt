package za.co.telnoto.photos.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import coil.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import za.co.telnoto.photos.data.Album
import za.co.telnoto.photos.data.AlbumDownload
import za.co.telnoto.photos.data.AlbumRef
import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.ApiException
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Library
import za.co.telnoto.photos.data.SettingsStore
import za.co.telnoto.photos.data.Update
import za.co.telnoto.photos.data.Updater
import za.co.telnoto.photos.work.BackupWorker

/**
 * State for the whole app in one place.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsStore(app)

    /** The last update found, if any. */
    private val _update = MutableStateFlow<Update?>(null)
    val update: StateFlow<Update?> = _update.asStateFlow()

    internal val updater = Updater(app)

    /** How far along the download is, 0 to 1, or null when idle. */
    internal val _updateProgress = MutableStateFlow<Float?>(null)
    val updateProgress: StateFlow<Float?> = _updateProgress.asStateFlow()

    /** Ask the server whether a newer build exists. */
    fun checkForUpdate(): Job = viewModelScope.launch {
        // Any failure gives null, which also clears an update found earlier.
        _update.value = withContext(Dispatchers.IO) { runCatching { updater.check() }.getOrNull() }
    }

    /**
     * Download the advertised build, then hand it to the system installer.
     */
    fun installUpdate(): Job = viewModelScope.launch {
        val offered = _update.value ?: return@launch
        // Progress is shown from 0 before the download begins. It goes back to null whether the
        // download worked or not.
        _updateProgress.value = 0f
        val file = withContext(Dispatchers.IO) {
            // The callback runs on the IO dispatcher. Assigning a StateFlow value from there is
            // allowed.
            installUpdateFile(this@AppViewModel, offered)
        }
        _updateProgress.value = null
        // A failed download gives no file, and nothing is installed.
        file?.let { updater.install(it) }
    }

    /**
     * Started eagerly so config.value follows the store from the beginning. Until the first value
     * arrives, readers see Config() defaults.
     */
    val config: StateFlow<Config> = settings.config.stateIn(viewModelScope, SharingStarted.Eagerly, Config())

    private val _pairing = MutableStateFlow(PairingState())
    val pairing: StateFlow<PairingState> = _pairing.asStateFlow()

    private val _counts = MutableStateFlow(Counts())
    val counts: StateFlow<Counts> = _counts.asStateFlow()

    private val _folders = MutableStateFlow<List<FolderChoice>>(emptyList())
    val folders: StateFlow<List<FolderChoice>> = _folders.asStateFlow()

    private val _shares = MutableStateFlow(ShareState())
    val shares: StateFlow<ShareState> = _shares.asStateFlow()

    // ---- Sharing ----

    fun openSharing() {
        _shares.value = ShareState(open = true, loading = true)
        loadShares()
    }

    fun closeSharing() {
        _shares.value = ShareState()
    }

    private fun loadShares(): Job = viewModelScope.launch {
        val cfg = config.value
        // A failure leaves both lists empty and also clears the loading flag.
        val found = withContext(Dispatchers.IO) { runCatching { Api(cfg.baseUrl, cfg.token).shares() }.getOrNull() }
        _shares.value = _shares.value.copy(
            loading = false,
            byMe = found?.byMe.orEmpty(),
            withMe = found?.withMe.orEmpty(),
        )
    }

    /** Share the folder open in the gallery with the person at [email]. */
    fun shareCurrentFolder(email: String, canAnnotate: Boolean): Job = viewModelScope.launch {
        val g = _gallery.value
        // Sharing needs an open collection and a folder below its top. libraryUid 0 means no
        // collection is open.
        if (g.libraryUid == 0 || g.path.isBlank()) {
            _shares.value = _shares.value.copy(error = "Open a folder first, then share it.")
            return@launch
        }
        _shares.value = _shares.value.copy(loading = true, error = null)
        val cfg = config.value
        withContext(Dispatchers.IO) {
            runCatching { Api(cfg.baseUrl, cfg.token).shareFolder(g.libraryUid, g.path, email, canAnnotate) }
        }
            .onSuccess {
                _shares.value = _shares.value.copy(loading = false, error = null)
                loadShares()
            }
            .onFailure { _shares.value = _shares.value.copy(loading = false, error = describeShare(it)) }
    }

    fun stopSharing(shUid: Long, personUid: Int): Job = viewModelScope.launch {
        val cfg = config.value
        // A failure here is not reported. The reload that follows shows what the server still has.
        withContext(Dispatchers.IO) { runCatching { Api(cfg.baseUrl, cfg.token).stopSharing(shUid, personUid) } }
        loadShares()
    }

    private fun describeShare(err: Throwable): String = when {
        // These match the error codes in the server's reply. Any other failure gets the general
        // message.
        err is ApiException && err.error == "no_such_person" ->
            "Nobody here uses that address. Ask them to create an account first."
        err is ApiException && err.error == "not_yours_to_share" -> "That is not yours to share."
        err is ApiException && err.error == "cannot_share_with_yourself" -> "You already have that one."
        else -> "That did not work. Check the address and try again."
    }

    // ---- Folders to back up ----

    fun refreshFolders(): Job = viewModelScope.launch {
        val app: Application = getApplication()
        val chosen = config.value.folders
        val found = refreshFoldersFound(app)
        // An empty saved set means every folder.
        _folders.value = found.map { (name, count) -> FolderChoice(name, count, chosen.isEmpty() || name in chosen) }
    }

    fun toggleFolder(name: String): Job = viewModelScope.launch {
        val current = _folders.value
        val selectedNow = current.filter { it.selected }.map { it.name }.toMutableSet()
        // remove returns false when the name was not selected, so this line toggles it.
        if (!selectedNow.remove(name)) selectedNow.add(name)
        saveChosenFolders(current, selectedNow)
    }

    /** Toggle a folder together with the folders below it, all to the folder's new state. */
    fun toggleSubfolders(name: String): Job = viewModelScope.launch {
        val current = _folders.value
        val turnOn = current.none { it.name == name && it.selected }
        val under = current.filter { it.name == name || it.name.startsWith("$name/") }.map { it.name }
        val selectedNow = current.filter { it.selected }.map { it.name }.toMutableSet()
        if (turnOn) selectedNow.addAll(under) else selectedNow.removeAll(under.toSet())
        saveChosenFolders(current, selectedNow)
    }

    /** Save [selectedNow] as the folders to back up, tick them and recount. */
    private suspend fun saveChosenFolders(current: List<FolderChoice>, selectedNow: Set<String>) {
        // The empty set means every folder, so the last folder chosen stays chosen.
        if (selectedNow.isEmpty()) return
        // Every folder chosen is saved as the empty set.
        val saved = if (selectedNow.size == current.size) emptySet() else selectedNow
        settings.saveFolders(saved)
        // The counts read the folders from config, which follows the store a moment later.
        config.first { it.folders == saved }
        _folders.value = current.map { it.copy(selected = it.name in selectedNow) }
        refreshCounts()
    }

    fun selectAllFolders(): Job = viewModelScope.launch {
        settings.saveFolders(emptySet())
        _folders.value = _folders.value.map { it.copy(selected = true) }
    }

    fun setSort(sort: String): Job = viewModelScope.launch {
        settings.saveSort(sort)
        // The page reads the order from config, which follows the store a moment later.
        config.first { it.sort == sort }
        loadMore(reset = true)
    }

    private val _work = MutableStateFlow<WorkInfo?>(null)
    val work: StateFlow<WorkInfo?> = _work.asStateFlow()

    /**
     * The latest jobs in either backup queue, keyed by unique work name.
     */
    private val workSeen = mutableMapOf<String, List<WorkInfo>>()

    private fun observeWork(app: Application, name: String) {
        val live = WorkManager.getInstance(app).getWorkInfosForUniqueWorkLiveData(name)
        val observer = Observer<List<WorkInfo>> { infos ->
            workSeen[name] = infos.orEmpty()
            val all = workSeen.values.flatten()
            // Preference order: a running job, then a queued one, then the finished job whose
            // output holds the most keys, then any job.
            _work.value = all.firstOrNull { it.state == WorkInfo.State.RUNNING }
                ?: all.firstOrNull { it.state == WorkInfo.State.ENQUEUED }
                // Nothing is alive: show the one whose output says the most.
                ?: all.maxByOrNull { it.outputData.keyValueMap.size }
                ?: all.firstOrNull()
        }
        live.observeForever(observer)
        // Removed when the model is cleared, so WorkManager no longer holds and updates it.
        addCloseable(AutoCloseable { live.removeObserver(observer) })
    }

    internal val _gallery = MutableStateFlow(GalleryState())
    val gallery: StateFlow<GalleryState> = _gallery.asStateFlow()

    init {
        // Kept after _work and workSeen are declared. Properties initialise in order, and a
        // callback that arrives before then would find them uninitialised.
        observeWork(app, BackupWorker.ONE_OFF)
        observeWork(app, BackupWorker.PERIODIC)
    }

    // A one-off message for the screen to show once.
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    fun noticeShown() { _notice.value = null }

    /** A client for whatever server the app is currently paired with. */
    internal fun api(): Api {
        val cfg = config.value
        return Api(cfg.baseUrl, cfg.token)
    }

    // The categories (albums) tab.
    internal val _categories = MutableStateFlow(CategoriesState())
    val categories: StateFlow<CategoriesState> = _categories.asStateFlow()

    // The image loader, kept while the server and token stay the same.
    private var loaderFor: Pair<String, ImageLoader>? = null

    // The same, for the video player's HTTP client.
    private var playerClientFor: Pair<String, OkHttpClient>? = null

    fun playerClient(config: Config): OkHttpClient {
        // The key holds both server and token. Re-pairing with a new token therefore builds a new
        // client instead of reusing the old one.
        val key = config.baseUrl + "|" + config.token
        // This return leaves playerClient itself, not only the let block.
        playerClientFor?.let { (k, client) -> if (k == key) return client }
        val client = Api(config.baseUrl, config.token).imageClient()
        playerClientFor = key to client
        return client
    }

    /**
     * The image loader for the current server, built once per server and token.
     */
    fun imageLoader(config: Config): ImageLoader {
        val key = config.baseUrl + "|" + config.token
        // A hit returns the loader built earlier for this server and token.
        loaderFor?.let { (k, loader) -> if (k == key) return loader }
        val loader = ImageLoader.Builder(getApplication())
            .okHttpClient { Api(config.baseUrl, config.token).imageClient() }
            .crossfade(true)
            .build()
        loaderFor = key to loader
        return loader
    }

    /** Generation counter so results from a superseded fetch are dropped. */
    private var loadGeneration = 0
    private var loadJob: Job? = null

    fun loadMore(reset: Boolean = false, refreshing: Boolean = false) {
        if (reset) {
            // Moving to another folder must not leave the old one's fetch
            // running; it would deliver stale items if it finished last.
            loadJob?.cancel()
            loadGeneration++
        } else if (_gallery.value.loading || _gallery.value.exhausted) {
            return
        }

        val generation = loadGeneration
        loadJob = viewModelScope.launch {
            val current = _gallery.value
            // The offset is read when the fetch begins. With 60 assets shown, the next page asks
            // from offset 60. A reset always asks from 0.
            val offset = if (reset) 0 else current.assets.size
            _gallery.value = current.copy(loading = true, refreshing = refreshing)

            val cfg = config.value
            val page = withContext(Dispatchers.IO) { loadPageFetched(cfg, offset, current) }
            // A reset that came after this fetch started has moved loadGeneration on. This page
            // then belongs to a folder, kind or album no longer shown and is dropped, even if
            // cancelling loadJob did not stop it in time.
            if (generation != loadGeneration) return@launch   // superseded

            if (page == null) {
                // A failed page marks the list exhausted, so scrolling does not retry it over and
                // over. The next reset clears this.
                _gallery.value = _gallery.value.copy(loading = false, refreshing = false, exhausted = true)
                return@launch
            }
            // Uses the state as it is now, not the snapshot taken before the fetch, so changes
            // made meanwhile (such as a removed picture) are kept.
            val merged = if (reset) page.assets else _gallery.value.assets + page.assets
            _gallery.value = _gallery.value.copy(
                assets = merged,
                total = page.total,
                loading = false,
                refreshing = false,
                exhausted = page.assets.isEmpty() || merged.size >= page.total,
            )
        }
    }

    fun refresh(): Job = viewModelScope.launch {
        // These calls each launch their own job and do not wait for one another. loadCollections
        // may itself open a collection, which resets the gallery again; the generation check keeps
        // only the last reset's page.
        loadCollections()
        loadFolders()
        loadMore(reset = true, refreshing = true)
        refreshCounts()
        loadCategories()
    }

    fun loadCollections(): Job = viewModelScope.launch {
        val cfg = config.value
        val libraries = withContext(Dispatchers.IO) {
            runCatching { Api(cfg.baseUrl, cfg.token).libraries() }.getOrDefault(emptyList())
        }
        _gallery.value = _gallery.value.copy(libraries = libraries)
        // With only one collection, skip the picker.
        if (libraries.size == 1 && _gallery.value.libraryUid == 0 && !_gallery.value.inAlbum) {
            openLibrary(libraries.first())
        }
    }

    private fun loadFolders(): Job = viewModelScope.launch {
        val g = _gallery.value
        if (g.libraryUid == 0) {
            _gallery.value = g.copy(folders = emptyList())
            return@launch
        }
        val cfg = config.value
        val folders = withContext(Dispatchers.IO) {
            runCatching { Api(cfg.baseUrl, cfg.token).folders(g.libraryUid, g.path) }.getOrDefault(emptyList())
        }
        _gallery.value = _gallery.value.copy(folders = folders)
    }

    fun openLibrary(library: Library) {
        // The new library must be in the state before loadMore runs, because the fetch reads
        // libraryUid, path, kind and albumUid from the gallery state.
        _gallery.value = _gallery.value.copy(
            assets = emptyList(), total = 0, exhausted = false,
            libraryUid = library.uid, libraryName = library.name,
            path = "", folders = emptyList(), selected = emptySet(),
        )
        loadFolders()
        loadMore(reset = true)
    }

    fun openFolder(path: String) {
        _gallery.value = _gallery.value.copy(
            assets = emptyList(), total = 0, exhausted = false,
            path = path, folders = emptyList(), selected = emptySet(),
        )
        loadFolders()
        loadMore(reset = true)
    }

    /** Step up one level; false when already at the top. */
    fun goUp(): Boolean {
        val g = _gallery.value
        return when {
            g.inAlbum -> { closeAlbum(); true }
            // Drops the last path segment: "2020/Trip" goes to "2020", and "2020" goes to "", the
            // collection's top.
            g.path.isNotBlank() -> { openFolder(g.path.substringBeforeLast('/', "")); true }
            // Leaving a collection returns to the list of collections, which is marked by
            // libraryUid 0.
            g.canGoUp && g.libraryUid != 0 -> {
                _gallery.value = g.copy(
                    assets = emptyList(), total = 0, exhausted = false,
                    libraryUid = 0, libraryName = "", path = "", folders = emptyList(),
                )
                loadMore(reset = true)
                true
            }
            else -> false
        }
    }

    fun setKind(kind: String) {
        _gallery.value = _gallery.value.copy(
            assets = emptyList(), total = 0, exhausted = false,
            kind = kind, selected = emptySet(),
        )
        loadMore(reset = true)
    }

    /**
     * Move a picture to or from the archive's bin on the server.
     */
    fun setDeleted(uid: Long, deleted: Boolean): Job = viewModelScope.launch {
        // The picture is removed from the grid only after the server agrees. The total never drops
        // below 0.
        val done = withContext(Dispatchers.IO) { setDeletedOk(uid, deleted) }
        if (done) {
            _gallery.value = _gallery.value.copy(
                assets = _gallery.value.assets.filterNot { it.uid == uid },
                total = (_gallery.value.total - 1).coerceAtLeast(0),
            )
        }
    }

    fun openViewer(index: Int) {
        _gallery.value = _gallery.value.copy(viewing = index)
    }

    fun setViewing(index: Int) {
        // Only while the viewer is open.
        if (_gallery.value.viewing >= 0 && _gallery.value.viewing != index) {
            _gallery.value = _gallery.value.copy(viewing = index)
        }
    }

    fun closeViewer() {
        val g = _gallery.value
        // The viewer uses -1 for "closed". The grid is asked to scroll to the picture last viewed.
        // This stays null if the viewer was not open.
        _gallery.value = g.copy(viewing = -1, scrollTo = g.viewing.takeIf { it >= 0 })
    }

    fun scrollHandled() {
        if (_gallery.value.scrollTo != null) {
            _gallery.value = _gallery.value.copy(scrollTo = null)
        }
    }

    fun refreshCounts(): Job = viewModelScope.launch {
        val app: Application = getApplication()
        _counts.value = refreshCountsResult(app)
    }

    // ---- Categories ----

    fun loadCategories(): Job = viewModelScope.launch {
        _categories.value = _categories.value.copy(loading = true)
        // A failed read keeps the categories already shown and shows a notice instead.
        val albums = withContext(Dispatchers.IO) { runCatching { api().albums() }.getOrNull() }
        _categories.value = _categories.value.copy(
            loading = false,
            items = albums ?: _categories.value.items,
        )
        if (albums == null) {
            _notice.value = "Could not fetch the categories. Check that you are online."
        }
    }

    fun createCategory(name: String): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { runCatching { api().createAlbum(name) } }
            .onSuccess { album ->
                _categories.value = _categories.value.copy(items = _categories.value.items + album)
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    fun renameCategory(album: Album, name: String): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { runCatching { api().renameAlbum(album.uid, name) } }
            .onSuccess {
                _categories.value = _categories.value.copy(
                    items = _categories.value.items.map { if (it.uid == album.uid) it.copy(name = name) else it },
                )
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    fun deleteCategory(album: Album): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { runCatching { api().deleteAlbum(album.uid) } }
            .onSuccess {
                _categories.value = _categories.value.copy(
                    items = _categories.value.items.filterNot { it.uid == album.uid },
                )
                // Forget it as the last destination too.
                if (config.value.lastAlbumUid == album.uid) {
                    // 0 here means no last category is kept.
                    settings.saveLastAlbum(0)
                }
                _notice.value = "\"${album.name}\" is gone. The pictures in it are still in the archive."
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    // ---- Opening an album in the gallery ----

    /** Read an album's pictures and open it in the gallery. */
    fun openAlbum(album: Album) {
        val g = _gallery.value
        // From inside another album keep the place that one was opened from,
        // so backing out still returns there. Otherwise note where we are.
        val (libUid, libName, path) = when {
            // From inside another album, the first album's return point is kept. Backing out then
            // goes to where the first album was opened, not to an empty album view.
            g.inAlbum -> Triple(g.returnLibraryUid, g.returnLibraryName, g.returnPath)
            else -> Triple(g.libraryUid, g.libraryName, g.path)
        }
        _gallery.value = g.copy(
            assets = emptyList(), total = 0, exhausted = false,
            libraryUid = 0, libraryName = "", path = "", folders = emptyList(),
            // The bin view is not carried into an album.
            kind = g.kind.takeIf { it != "bin" } ?: "",
            albumUid = album.uid, albumName = album.name, albumCanEdit = album.canEdit,
            returnLibraryUid = libUid, returnLibraryName = libName, returnPath = path,
            selected = emptySet(),
        )
        loadMore(reset = true)
    }

    /** Leave the album view and get back to where it was opened from. */
    fun closeAlbum() {
        val g = _gallery.value
        // Does nothing outside an album, so goUp's other branches stay in charge of leaving
        // folders and collections.
        if (!g.inAlbum) return
        _gallery.value = g.copy(
            assets = emptyList(), total = 0, exhausted = false,
            libraryUid = g.returnLibraryUid, libraryName = g.returnLibraryName, path = g.returnPath,
            folders = emptyList(), albumUid = 0, albumName = "", albumCanEdit = false,
            selected = emptySet(),
        )
        loadFolders()
        loadMore(reset = true)
    }

    // ---- Selection ----

    fun toggleSelected(uid: Long) {
        val g = _gallery.value
        val next = if (uid in g.selected) g.selected - uid else g.selected + uid
        _gallery.value = g.copy(selected = next)
    }

    /** Select every picture loaded so far. */
    fun selectAll() {
        _gallery.value = _gallery.value.copy(selected = _gallery.value.assets.map { it.uid }.toSet())
    }

    /** Add every picture the open view has loaded to a category. */
    fun addOpenAlbumToCategory(album: Album) {
        selectAll()
        addSelectedTo(album)
    }

    fun clearSelection() {
        if (_gallery.value.selecting) {
            _gallery.value = _gallery.value.copy(selected = emptySet())
        }
    }

    /** Add the selection to a category. */
    fun addSelectedTo(album: Album): Job = viewModelScope.launch {
        val uids = _gallery.value.selected
        // With nothing selected, no request is sent.
        if (uids.isEmpty()) return@launch
        withContext(Dispatchers.IO) { runCatching { api().addToAlbum(album.uid, uids) } }
            .onSuccess { added ->
                settings.saveLastAlbum(album.uid)
                // Their cached memberships are now out of date.
                forgetMembership(uids)
                clearSelection()
                // Uses the number the server says it added, not the size of the selection, since
                // pictures already in the category are not counted again.
                bumpCount(album.uid, added)
                _notice.value = when (added) {
                    0 -> "Those were already in \"${album.name}\"."
                    1 -> "Added 1 picture to \"${album.name}\"."
                    else -> "Added $added pictures to \"${album.name}\"."
                }
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    /** Start a new category from the selection. */
    fun addSelectedToNew(name: String): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { runCatching { api().createAlbum(name) } }
            .onSuccess { album ->
                _categories.value = _categories.value.copy(items = _categories.value.items + album)
                // Starts its own job. The selection is read when that job runs, after the category
                // exists.
                addSelectedTo(album)
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    /** Take the selection out of the album that is open. */
    fun removeSelectedFromAlbum(): Job = viewModelScope.launch {
        val g = _gallery.value
        val uids = g.selected
        // Only inside an album, and only with a selection.
        if (!g.inAlbum || uids.isEmpty()) return@launch
        withContext(Dispatchers.IO) { runCatching { api().removeFromAlbum(g.albumUid, uids) } }
            .onSuccess { removed ->
                forgetMembership(uids)
                _gallery.value = _gallery.value.copy(
                    assets = _gallery.value.assets.filterNot { it.uid in uids },
                    total = (_gallery.value.total - removed).coerceAtLeast(0),
                    selected = emptySet(),
                )
                bumpCount(g.albumUid, -removed)
                _notice.value = if (removed == 1)
                    "Took 1 picture out of \"${g.albumName}\"."
                else "Took $removed pictures out of \"${g.albumName}\"."
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    /** Drop cached memberships for [uids]. */
    private fun forgetMembership(uids: Set<Long>) {
        _categories.value = _categories.value.copy(
            memberOf = _categories.value.memberOf - uids,
        )
    }

    /** Adjust a category's picture count by [by], in the albums list. */
    private fun bumpCount(albumUid: Long, by: Int) {
        if (by == 0) return
        _categories.value = _categories.value.copy(
            items = _categories.value.items.map {
                // Kept at 0 or more, in case a cached count is already lower than the change.
                if (it.uid == albumUid) it.copy(count = (it.count + by).coerceAtLeast(0)) else it
            },
        )
    }

    // ---- The open picture, and which categories hold it ----

    /** Read which categories hold one picture, to set the sheet's ticks. */
    fun loadAssetAlbums(assetUid: Long): Job = viewModelScope.launch {
        // Keyed by picture, so going back and forth does not keep asking.
        if (assetUid in _categories.value.memberOf) return@launch
        val held = withContext(Dispatchers.IO) {
            runCatching { api().assetAlbums(assetUid) }.getOrNull()
        } ?: return@launch
        _categories.value = _categories.value.copy(
            memberOf = _categories.value.memberOf + (assetUid to held),
        )
    }

    /**
     * Put the open picture in a category, or take it out.
     */
    fun toggleAssetAlbum(assetUid: Long, album: Album): Job = viewModelScope.launch {
        // An uncached picture counts as being in no category.
        val before = _categories.value.memberOf[assetUid].orEmpty()
        val wasIn = before.any { it.uid == album.uid }

        // Move the tick now, not when the server answers.
        val now = if (wasIn) before.filterNot { it.uid == album.uid }
                  else before + AlbumRef(album.uid, album.name)
        // The tick moves before the server answers. The earlier list is kept in before so that a
        // failure can restore it.
        _categories.value = _categories.value.copy(memberOf = _categories.value.memberOf + (assetUid to now))

        withContext(Dispatchers.IO) {
            runCatching {
                if (wasIn) api().removeFromAlbum(album.uid, setOf(assetUid))
                else api().addToAlbum(album.uid, setOf(assetUid))
            }
        }
            .onSuccess { changed ->
                if (!wasIn) settings.saveLastAlbum(album.uid)
                // The count moves by what the server reports as changed, which may be 0, and
                // bumpCount then does nothing.
                bumpCount(album.uid, if (wasIn) -changed else changed)
            }
            .onFailure {
                // Put the tick back the way it was.
                _categories.value = _categories.value.copy(
                    memberOf = _categories.value.memberOf + (assetUid to before),
                )
                _notice.value = describeCategory(it)
            }
    }

    /** Make a new category and put the open picture in it. */
    fun addAssetToNew(assetUid: Long, name: String): Job = viewModelScope.launch {
        withContext(Dispatchers.IO) { runCatching { api().createAlbum(name) } }
            .onSuccess { album ->
                _categories.value = _categories.value.copy(items = _categories.value.items + album)
                // The new category is not in the cached list for this picture, so the toggle
                // always adds it.
                toggleAssetAlbum(assetUid, album)
            }
            .onFailure { _notice.value = describeCategory(it) }
    }

    /**
     * Ask the server for a category's current details before offering to
     * download it.
     */
    fun offerDownload(album: Album): Job = viewModelScope.launch {
        val sized = withContext(Dispatchers.IO) { runCatching { api().album(album.uid) }.getOrNull() }
        if (sized == null) {
            _notice.value = "Could not reach the archive. Check that you are online."
        } else {
            _categories.value = _categories.value.copy(download = sized)
        }
    }

    fun dismissDownload() { _categories.value = _categories.value.copy(download = null) }

    /**
     * Start the download that was offered.
     */
    fun startDownload(): Job = viewModelScope.launch {
        val album = _categories.value.download ?: return@launch
        // The offer is cleared first, so a second tap finds nothing to start.
        _categories.value = _categories.value.copy(download = null)
        val app: Application = getApplication()
        val cfg = config.value
        runCatching { AlbumDownload.enqueue(app, Api(cfg.baseUrl, cfg.token).albumZipUrl(album.uid), cfg.token, album.name) }
            .onSuccess { download ->
                _notice.value = if (download.publicFolder)
                    "Downloading \"${album.name}\" to your Downloads folder."
                else "Downloading \"${album.name}\". Allow storage access to put it in your Downloads folder."
                // Then wait for the archive to build it, and report it if that did not work.
                when (withContext(Dispatchers.IO) { startDownloadOutcome(app, download) }) {
                    AlbumDownload.Start.BUSY ->
                        _notice.value = "The archive is busy making other downloads. Please try again in a minute or two."
                    AlbumDownload.Start.FAILED ->
                        _notice.value = "The download did not work. Check that you are online and try again."
                    else -> Unit
                }
            }
            .onFailure { _notice.value = "The download could not be started." }
    }

    internal fun describeCategory(err: Throwable): String = when {
        err is ApiException && err.error == "read_only" -> "You cannot change that one."
        err is ApiException && err.error == "name_required" -> "Give it a name first."
        // A 404 means the category was deleted, or can no longer be seen.
        err is ApiException && err.status == 404 -> "That category is no longer there."
        else -> "That did not work. Check that you are online and try again."
    }

    // ---- Pairing ----

    fun pair(rawUrl: String, username: String, password: String, deviceName: String): Job = viewModelScope.launch {
        _pairing.value = _pairing.value.copy(working = true, error = null)
        val url = normaliseUrl(rawUrl)
        // Pairing runs without a token, since getting one is the purpose of this call.
        withContext(Dispatchers.IO) { pairResult(url, username, password, deviceName) }
            .onSuccess { outcome ->
                // Pairing worked, but if this person cannot see a single
                // collection to upload into, going on would hand back a
                // working login that still backs up nothing. Say so here.
                if (outcome.libraries.isEmpty()) {
                    _pairing.value = PairingState(
                        error = "Your account has no collection that accepts uploads. " +
                            "Ask for one to be created before backing up."
                    )
                } else {
                    _pairing.value = PairingState(
                        pendingUrl = url,
                        pendingToken = outcome.token,
                        pendingName = outcome.user,
                        pendingLibraries = outcome.libraries,
                    )
                }
            }
            .onFailure { _pairing.value = PairingState(error = describe(it)) }
    }

    fun choose(library: Library): Job = viewModelScope.launch {
        val p = _pairing.value
        // Without a pending token there is no pairing in progress, so nothing is saved.
        val token = p.pendingToken ?: return@launch
        // The server and token are saved before the library the uploads go to.
        settings.savePairing(p.pendingUrl, token, p.pendingName)
        settings.saveLibrary(library.uid, library.name)
        _pairing.value = PairingState()
        refreshCounts()
    }

    fun setPreferences(auto: Boolean, wifiOnly: Boolean, chargingOnly: Boolean): Job = viewModelScope.launch {
        settings.savePreferences(auto, wifiOnly, chargingOnly)
        BackupWorker.schedule(getApplication(), auto, wifiOnly, chargingOnly)
    }

    fun backUpNow() = BackupWorker.runNow(getApplication())

    /**
     * Stop the backup that is running. With automatic backup on, the
     * periodic job is cancelled too and scheduled again, so later windows
     * still run.
     */
    fun stopBackup(): Job = viewModelScope.launch {
        val wm = WorkManager.getInstance(getApplication())
        wm.cancelUniqueWork(BackupWorker.ONE_OFF)
        val cfg = config.value
        if (cfg.autoBackup) {
            // The periodic job is cancelled and then scheduled again, so the current run stops and
            // later windows still happen.
            withContext(Dispatchers.IO) { wm.cancelUniqueWork(BackupWorker.PERIODIC) }
            BackupWorker.schedule(getApplication(), true, cfg.wifiOnly, cfg.whileChargingOnly, 6L)
        }
    }

    /** Reload the gallery from the start. */
    fun refreshGallery() = loadMore(reset = true)

    fun unpair(): Job = viewModelScope.launch {
        // Automatic backup is switched off before the settings are wiped, so no backup is left
        // scheduled against a cleared pairing.
        BackupWorker.schedule(getApplication(), false, true, false)
        settings.clear()
        _pairing.value = PairingState()
    }

    fun dismissError() { _pairing.value = _pairing.value.copy(error = null) }

    private fun normaliseUrl(raw: String): String {
        var url = raw.trim().trimEnd('/')
        // Blank input stays "", with no scheme added.
        if (url.isEmpty()) return ""
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        return url
    }

    private fun describe(err: Throwable): String = when {
        // These map the HTTP status of the pairing reply. Any other failure, including no
        // connection at all, gets the last message.
        err is ApiException && err.status == 401 -> "That name and password do not match."
        err is ApiException && err.status == 403 -> "Sign in on the website first and choose your own password, then pair this phone."
        err is ApiException && err.status == 429 -> "Too many tries. Wait a few minutes."
        else -> "Could not reach the archive. Check the address and that you are online."
    }
}
