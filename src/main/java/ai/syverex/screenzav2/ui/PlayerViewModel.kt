/*
 * Runs a display device through registration, pairing and display of a server-assigned URL, and
 * also handles a PIN-gated, timed admin mode. initialize restores admin state, starts watching
 * connectivity and then reads stored credentials to choose a path. Registration leads to the
 * pairing poll, and the pairing poll leads to transitionToDisplaying. That step emits a load event
 * and starts the heartbeat, manifest, screen-status and log-flush loops. All of these paths share
 * _state, the Job fields and the backoff. A 401 reply, some 404 replies, or a screen the server
 * reports as gone all go through handleUnauthorized, which stops the loops, clears credentials and
 * registers again.
 */
package ai.syverex.screenzav2.ui

import ai.syverex.screenzav2.data.local.DeviceStore
import ai.syverex.screenzav2.data.repository.ApiResult
import ai.syverex.screenzav2.data.repository.DeviceRepository
import ai.syverex.screenzav2.util.Constants
import ai.syverex.screenzav2.util.ExponentialBackoff
import ai.syverex.screenzav2.util.KioskManager
import ai.syverex.screenzav2.util.KioskStatus
import ai.syverex.screenzav2.util.NetworkMonitor
import android.app.Application
import android.os.SystemClock
import android.util.Log
import android.webkit.WebViewClient
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Every coroutine here is launched in viewModelScope. The long-running ones are kept in Job fields
 * so that starting one again first cancels the copy already running.
 */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val store = DeviceStore(application)
    /**
     * The repository gets the same DeviceStore instance that this class reads for the admin PIN
     * and admin expiry.
     */
    val repository = DeviceRepository(application, store)
    val networkMonitor = NetworkMonitor(application)

    val screenId: Flow<String?> = store.screenId
    val serverBaseUrl: Flow<String?> = store.serverBaseUrl
    val versionName: String = "1.0"
    /**
     * Built once at construction from the application's package name; nothing in this class runs
     * it.
     */
    val deviceOwnerProvisionCommand: String =
        "adb shell dpm set-device-owner ${application.packageName}/.service.ScreenzaDeviceAdminReceiver"

    /**
     * Starts as Unpaired. Each path below overwrites it directly, with no check of the value it
     * replaces.
     */
    internal val _state = MutableStateFlow<PlayerState>(PlayerState.Unpaired)
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is not kept. The extra buffer of 10
     * lets emit return at once until ten events are waiting on a slow collector.
     */
    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 10)
    val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    /**
     * Stays null until the first successful manifest. The null also marks a first sighting, so the
     * first version received never triggers a reload.
     */
    private val _manifestVersion = MutableStateFlow<String?>(null)
    val manifestVersion: StateFlow<String?> = _manifestVersion.asStateFlow()

    /**
     * Filled from each successful manifest and sent to the server as the kioskMode argument of the
     * heartbeat.
     */
    private val _displayMode = MutableStateFlow<String?>(null)

    /**
     * Read synchronously at construction, then refreshed by refreshKioskStatus when admin mode
     * changes.
     */
    private val _kioskStatus = MutableStateFlow(KioskManager.getStatus(application))
    val kioskStatus: StateFlow<KioskStatus> = _kioskStatus.asStateFlow()

    private val _adminMode = MutableStateFlow(false)
    val adminMode: StateFlow<Boolean> = _adminMode.asStateFlow()

    private val _adminModeRemainingSeconds = MutableStateFlow(0)
    val adminModeRemainingSeconds: StateFlow<Int> = _adminModeRemainingSeconds.asStateFlow()

    private val _showAdminPinDialog = MutableStateFlow(false)
    val showAdminPinDialog: StateFlow<Boolean> = _showAdminPinDialog.asStateFlow()

    private val _enteredAdminPin = MutableStateFlow("")
    val enteredAdminPin: StateFlow<String> = _enteredAdminPin.asStateFlow()

    /**
     * Counts down on each wrong PIN. At zero a lockout starts, and the counter is refilled only
     * when that lockout ends or a correct PIN is entered.
     */
    private val _adminPinAttemptsRemaining = MutableStateFlow(Constants.ADMIN_PIN_MAX_ATTEMPTS)
    val adminPinAttemptsRemaining: StateFlow<Int> = _adminPinAttemptsRemaining.asStateFlow()

    private val _adminPinLockoutRemainingSeconds = MutableStateFlow(0)
    val adminPinLockoutRemainingSeconds: StateFlow<Int> = _adminPinLockoutRemainingSeconds.asStateFlow()

    /**
     * A monotonic baseline for the heartbeat uptime, so changes to the wall clock do not affect
     * it.
     */
    private val appStartTime = SystemClock.elapsedRealtime()

    private var manifestJob: Job? = null
    private var screenStatusJob: Job? = null
    private var heartbeatJob: Job? = null
    private var logFlushJob: Job? = null
    private var networkObserverJob: Job? = null
    private var adminModeJob: Job? = null
    private var adminPinLockoutJob: Job? = null
    /**
     * Makes initialize do its setup only once for each instance of this ViewModel.
     */
    private var initialized = false
    /**
     * Shared by registration, the pairing poll and all the loops. Any successful call resets it,
     * so the next failure starts again from the first delay.
     */
    private val backoff = ExponentialBackoff()

    /**
     * A copy-on-write list lets addLog append from any thread while flushLogs takes a snapshot,
     * without a ConcurrentModificationException.
     */
    private val logBuffer = CopyOnWriteArrayList<LogEntry>()

    private data class LogEntry(
        val level: String,
        val message: String,
        val context: Map<String, Any>?
    )

    fun initialize() {
        if (initialized) return
        initialized = true

        // The steps run one after another in one coroutine. Admin state is restored before
        // credentials are checked, and checkStoredCredentials may start registration or polling
        // from inside this coroutine.
        viewModelScope.launch {
            refreshKioskStatus()
            restoreAdminModeState()
            startNetworkObserver()
            checkStoredCredentials()
        }
    }

    fun refreshKioskStatus() {
        _kioskStatus.value = KioskManager.getStatus(getApplication<Application>())
    }

    fun requestAdminPinDialog() {
        // The dialog is refused while admin mode is already active or while a lockout is counting
        // down.
        if (_adminMode.value || _adminPinLockoutRemainingSeconds.value > 0) return
        _showAdminPinDialog.value = true
    }

    fun dismissAdminPinDialog() {
        _showAdminPinDialog.value = false
        _enteredAdminPin.value = ""
    }

    fun appendAdminPinDigit(digit: Int) {
        if (_adminPinLockoutRemainingSeconds.value > 0) return
        // Input is capped at four digits and further digits are ignored. submitAdminPin accepts
        // only exactly four.
        if (_enteredAdminPin.value.length < 4) {
            _enteredAdminPin.value += digit.toString()
        }
    }

    fun removeAdminPinDigit() {
        // dropLast on an empty string returns an empty string, so extra deletions do nothing.
        _enteredAdminPin.value = _enteredAdminPin.value.dropLast(1)
    }

    fun submitAdminPin() {
        // Incomplete input is ignored without using up an attempt.
        if (_enteredAdminPin.value.length != 4) return

        // Check lockout
        if (_adminPinLockoutRemainingSeconds.value > 0) return

        viewModelScope.launch {
            // The PIN is read when the coroutine starts, just before store.getAdminPin suspends.
            val enteredPin = _enteredAdminPin.value
            val storedPin = store.getAdminPin()
            if (enteredPin == storedPin) {
                // A correct PIN refills the attempts, clears any lockout and the input, and closes
                // the dialog before starting the timer.
                _adminPinAttemptsRemaining.value = Constants.ADMIN_PIN_MAX_ATTEMPTS
                _adminPinLockoutRemainingSeconds.value = 0
                _enteredAdminPin.value = ""
                _showAdminPinDialog.value = false
                enterAdminMode()
            } else {
                _enteredAdminPin.value = ""
                // coerceAtLeast stops the counter from going below zero. For example, with a
                // maximum of 3, three wrong PINs give 2, 1 and then 0, and the lockout starts.
                _adminPinAttemptsRemaining.value = (_adminPinAttemptsRemaining.value - 1).coerceAtLeast(0)
                if (_adminPinAttemptsRemaining.value == 0) {
                    startAdminPinLockout()
                }
            }
        }
    }

    fun enterAdminMode() {
        viewModelScope.launch {
            // The expiry is persisted so that restoreAdminModeState can resume the countdown after
            // a restart. It is read back from the store so the timer uses exactly the stored
            // value.
            store.enableAdminMode(Constants.ADMIN_TIMEOUT_MS)
            val expiresAt = store.getAdminModeUntilEpochMs()
            refreshKioskStatus()
            startAdminModeCountdown(expiresAt)
        }
    }

    fun exitAdminMode() {
        viewModelScope.launch {
            // The stored expiry is cleared first, so a restart during this call does not bring
            // admin mode back.
            store.clearAdminMode()
            // Cancelling skips the reset after the countdown loop, so the flags are reset by hand
            // just below.
            adminModeJob?.cancel()
            _adminMode.value = false
            _adminModeRemainingSeconds.value = 0
            _showAdminPinDialog.value = false
            _enteredAdminPin.value = ""
            refreshKioskStatus()
        }
    }

    /**
     * A future expiry resumes the countdown. Any value not later than now clears the store and
     * leaves admin mode off.
     */
    private suspend fun restoreAdminModeState() {
        val expiresAt = store.getAdminModeUntilEpochMs()
        if (expiresAt > System.currentTimeMillis()) {
            startAdminModeCountdown(expiresAt)
        } else {
            store.clearAdminMode()
            _adminMode.value = false
            _adminModeRemainingSeconds.value = 0
        }
    }

    /**
     * Uses wall-clock epoch time because the expiry is persisted and must still be valid after a
     * process restart.
     */
    private fun startAdminModeCountdown(expiresAtEpochMs: Long) {
        adminModeJob?.cancel()
        adminModeJob = viewModelScope.launch {
            _adminMode.value = true
            while (true) {
                val remainingMs = expiresAtEpochMs - System.currentTimeMillis()
                // On expiry the store is cleared and the loop ends, and the lines after the loop
                // turn admin mode off.
                if (remainingMs <= 0L) {
                    store.clearAdminMode()
                    break
                }
                // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and 1 ms gives 1.
                // The display never shows 0 while time remains.
                _adminModeRemainingSeconds.value = ((remainingMs + 999L) / 1000L).toInt()
                delay(Constants.ADMIN_TIMER_TICK_MS)
            }
            _adminMode.value = false
            _adminModeRemainingSeconds.value = 0
        }
    }

    /**
     * The lockout end time is held only in this coroutine and is not persisted. When it runs out,
     * the attempts are refilled.
     */
    private fun startAdminPinLockout() {
        adminPinLockoutJob?.cancel()
        adminPinLockoutJob = viewModelScope.launch {
            val endTime = System.currentTimeMillis() + Constants.ADMIN_PIN_LOCKOUT_MS
            while (true) {
                val remainingMs = endTime - System.currentTimeMillis()
                if (remainingMs <= 0L) {
                    _adminPinLockoutRemainingSeconds.value = 0
                    _adminPinAttemptsRemaining.value = Constants.ADMIN_PIN_MAX_ATTEMPTS
                    break
                }
                // Uses the same round-up as the admin countdown, so the remaining time shows at
                // least 1 second until the lockout ends.
                _adminPinLockoutRemainingSeconds.value = ((remainingMs + 999L) / 1000L).toInt()
                delay(Constants.ADMIN_TIMER_TICK_MS)
            }
        }
    }

    /**
     * The order of choice is: no credentials leads to registration; a stored display URL leads to
     * display; a stored pairing code resumes polling; anything else registers again.
     */
    private suspend fun checkStoredCredentials() {
        if (!repository.hasStoredCredentials()) {
            startRegistration()
            return
        }

        val displayUrl = repository.getStoredDisplayUrl()
        if (displayUrl != null) {
            // Loading is set before the transition, which then replaces it with Displaying.
            _state.value = PlayerState.Loading
            transitionToDisplaying(displayUrl)
            return
        }

        val pairingCode = repository.getStoredPairingCode()
        if (pairingCode != null) {
            _state.value = PlayerState.Pairing(pairingCode, repository.getServerUrl())
            startPairingPoll()
            return
        }

        startRegistration()
    }

    /**
     * Each attempt runs in a new coroutine. A failure schedules another call to this method after
     * a backoff delay, so retries keep going until registration succeeds.
     */
    internal fun startRegistration() {
        viewModelScope.launch {
            _state.value = PlayerState.Unpaired
            val result = repository.register()
            when (result) {
                is ApiResult.Success -> {
                    backoff.reset()
                    _state.value = PlayerState.Pairing(
                        result.data.pairingCode,
                        repository.getServerUrl()
                    )
                    addLog("info", "Registered successfully, pairing code: ${result.data.pairingCode}")
                    startPairingPoll()
                }
                is ApiResult.HttpError -> {
                    addLog("error", "Registration HTTP error: ${result.code} ${result.message}")
                    // retryWithBackoff first shows Error with the wait in seconds, then calls this
                    // method again.
                    retryWithBackoff("Registration failed: ${result.message}") {
                        startRegistration()
                    }
                }
                is ApiResult.NetworkError -> {
                    addLog("error", "Registration network error: ${result.exception.message}")
                    retryWithBackoff("No network connection") {
                        startRegistration()
                    }
                }
            }
        }
    }

    /**
     * Waits one interval before the first poll. A Success carrying null data means the device is
     * not paired yet, so polling goes on. Only a 401 stops it, by clearing credentials and
     * registering again. Other HTTP and network errors just wait for the next interval.
     */
    private fun startPairingPoll() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            delay(Constants.POLL_PAIRING_INTERVAL_MS)
            while (true) {
                val result = repository.pollPairing()
                when (result) {
                    is ApiResult.Success -> {
                        if (result.data != null) {
                            backoff.reset()
                            addLog("info", "Paired! Display URL: ${result.data.displayUrl}")
                            _state.value = PlayerState.Loading
                            transitionToDisplaying(result.data.displayUrl)
                            // Ends the poll coroutine once pairing hands over to the display
                            // loops.
                            return@launch
                        }
                    }
                    is ApiResult.HttpError -> {
                        if (result.code == 401) {
                            addLog("warn", "401 during pairing poll, re-registering")
                            repository.clearCredentials()
                            startRegistration()
                            return@launch
                        }
                    }
                    is ApiResult.NetworkError -> {
                        // continue polling
                    }
                }
                delay(Constants.POLL_PAIRING_INTERVAL_MS)
            }
        }
    }

    /**
     * Holds the pairing-poll coroutine. Both cancelActiveLoopJobs and cancelAllJobs cancel it.
     */
    private var pollingJob: Job? = null

    /**
     * The offline flag is the inverse of the current connectivity. Each loop starter cancels its
     * previous job, so calling this again, as the 403 retry does, restarts the four loops without
     * making duplicates.
     */
    private suspend fun transitionToDisplaying(displayUrl: String) {
        _state.value = PlayerState.Displaying(displayUrl, !networkMonitor.isCurrentlyOnline())
        _events.emit(PlayerEvent.WebViewLoadUrl(displayUrl))
        startHeartbeatLoop()
        startManifestPollLoop()
        startScreenStatusLoop()
        startLogFlushLoop()
    }

    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            delay(Constants.HEARTBEAT_INTERVAL_MS)
            while (true) {
                // Whole seconds since the ViewModel was created, using integer division: 90500 ms
                // gives 90.
                val uptimeSeconds = (SystemClock.elapsedRealtime() - appStartTime) / 1000
                val kioskMode = _displayMode.value
                val clientVersion = _manifestVersion.value
                val networkType = networkMonitor.currentNetworkType()
                // Reports the display mode and version taken from the manifest loop, which are
                // null until a manifest has arrived.
                val result = repository.sendHeartbeat(uptimeSeconds, kioskMode, clientVersion, networkType)
                when (result) {
                    is ApiResult.Success -> {
                        backoff.reset()
                        // The reply is a list of command strings.
                        handleServerCommands(result.data)
                    }
                    is ApiResult.HttpError -> {
                        // Only 401 ends the loop. Other HTTP errors and network errors wait the
                        // normal interval and try again.
                        if (result.code == 401) {
                            addLog("error", "401 on heartbeat, re-registering")
                            handleUnauthorized()
                            return@launch
                        }
                    }
                    is ApiResult.NetworkError -> {
                        // continue
                    }
                }
                delay(Constants.HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun startManifestPollLoop() {
        manifestJob?.cancel()
        manifestJob = viewModelScope.launch {
            delay(Constants.MANIFEST_POLL_INTERVAL_MS)
            while (true) {
                val result = repository.getManifest()
                when (result) {
                    is ApiResult.Success -> {
                        backoff.reset()
                        val data = result.data
                        val newVersion = data.version
                        val oldVersion = _manifestVersion.value
                        _displayMode.value = data.displayMode
                        // For example, null then "a" stores "a" without a reload. "a" then "b"
                        // saves "b" and emits a reload. A null version leaves the current value
                        // unchanged.
                        if (newVersion != null && oldVersion != null && newVersion != oldVersion) {
                            addLog("info", "Manifest version changed: $oldVersion -> $newVersion")
                            repository.saveManifestVersion(newVersion)
                            _manifestVersion.value = newVersion
                            _events.emit(PlayerEvent.ReloadWebView)
                        } else if (newVersion != null && oldVersion == null) {
                            _manifestVersion.value = newVersion
                            repository.saveManifestVersion(newVersion)
                        }
                    }
                    is ApiResult.HttpError -> {
                        // Here a 404 is treated the same as a 401.
                        if (result.code == 401 || result.code == 404) {
                            addLog("error", "${result.code} on manifest poll, re-registering")
                            handleUnauthorized()
                            return@launch
                        }
                    }
                    is ApiResult.NetworkError -> {
                        // continue
                    }
                }
                delay(Constants.MANIFEST_POLL_INTERVAL_MS)
            }
        }
    }

    private fun startScreenStatusLoop() {
        screenStatusJob?.cancel()
        screenStatusJob = viewModelScope.launch {
            delay(Constants.SCREEN_STATUS_INTERVAL_MS)
            while (true) {
                val result = repository.checkScreenStatus()
                when (result) {
                    is ApiResult.Success -> {
                        // A false reply means the server no longer lists this screen.
                        if (!result.data) {
                            addLog("warn", "Screen removed from server, re-registering")
                            handleScreenRemoved()
                            return@launch
                        }
                    }
                    is ApiResult.HttpError -> {
                        if (result.code == 401) {
                            addLog("error", "401 on screen-status, re-registering")
                            handleUnauthorized()
                            return@launch
                        }
                    }
                    is ApiResult.NetworkError -> {
                        // continue
                    }
                }
                delay(Constants.SCREEN_STATUS_INTERVAL_MS)
            }
        }
    }

    private suspend fun handleScreenRemoved() {
        handleUnauthorized()
    }

    private fun startLogFlushLoop() {
        logFlushJob?.cancel()
        logFlushJob = viewModelScope.launch {
            // Flushes on a timer in addition to the size-based flush that addLog triggers.
            delay(Constants.LOG_FLUSH_INTERVAL_MS)
            while (true) {
                flushLogs()
                delay(Constants.LOG_FLUSH_INTERVAL_MS)
            }
        }
    }

    private fun startNetworkObserver() {
        networkObserverJob?.cancel()
        networkObserverJob = viewModelScope.launch {
            // Each value from isOnline is passed to NetworkStateCollector, which is given this
            // ViewModel. Collection lasts until onCleared cancels the job.
            networkMonitor.isOnline().collect(NetworkStateCollector(this@PlayerViewModel))
        }
    }

    /**
     * Unrecognised commands are ignored. Because this method does not suspend, the reload is
     * emitted from its own coroutine.
     */
    private fun handleServerCommands(commands: List<String>) {
        commands.forEach { command ->
            when (command) {
                "reload" -> {
                    viewModelScope.launch {
                        addLog("info", "Server command: reload")
                        _events.emit(PlayerEvent.ReloadWebView)
                    }
                }
                "reboot" -> {
                    addLog("info", "Server command: reboot (not implemented)")
                }
            }
        }
    }

    /**
     * Loops are stopped first so they cannot act on cleared credentials. The manifest version is
     * reset so the next device's first manifest is not taken as a change.
     */
    private suspend fun handleUnauthorized() {
        cancelActiveLoopJobs()
        _state.value = PlayerState.Unpaired
        repository.clearCredentials()
        _manifestVersion.value = null
        _displayMode.value = null
        startRegistration()
    }

    fun onWebViewLoaded() {
        // Acts only while Loading. If no display URL is stored, the coroutine returns without
        // changing state.
        if (_state.value is PlayerState.Loading) {
            viewModelScope.launch {
                val displayUrl = repository.getStoredDisplayUrl() ?: return@launch
                _state.value = PlayerState.Displaying(displayUrl, !networkMonitor.isCurrentlyOnline())
            }
        }
    }

    fun onWebViewError(errorCode: Int, description: String) {
        addLog("error", "WebView error: $errorCode - $description")
        // Only host-lookup and unknown errors mark the display offline, and copy keeps the URL.
        // Other codes are only logged.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_UNKNOWN) {
            val currentState = _state.value
            if (currentState is PlayerState.Displaying) {
                _state.value = currentState.copy(isOffline = true)
            }
        }
    }

    fun onWebViewCrash() {
        addLog("error", "WebView render process crashed, reloading")
        viewModelScope.launch {
            // A URL that is still stored is reloaded through the event flow. Without one, the
            // device registers again.
            val displayUrl = repository.getStoredDisplayUrl()
            if (displayUrl != null) {
                _events.emit(PlayerEvent.WebViewLoadUrl(displayUrl))
            } else {
                handleUnauthorized()
            }
        }
    }

    fun onWebViewHttpError(statusCode: Int) {
        when (statusCode) {
            401 -> {
                addLog("error", "WebView 401, re-registering")
                // The status codes 401 and 404 both lead to registering again.
                viewModelScope.launch { handleUnauthorized() }
            }
            403 -> {
                addLog("error", "WebView 403 Forbidden")
                // After the backoff delay the display transition runs again, which reloads the URL
                // and restarts the loops. The Error state stays visible until then.
                retryWithBackoff("Access forbidden") {
                    val displayUrl = repository.getStoredDisplayUrl()
                    if (displayUrl != null) {
                        transitionToDisplaying(displayUrl)
                    }
                }
            }
            404 -> {
                addLog("error", "WebView 404, re-registering")
                viewModelScope.launch { handleUnauthorized() }
            }
            in 500..599 -> {
                // Server errors are only logged, and status codes not listed here are ignored.
                addLog("error", "WebView server error: $statusCode")
            }
        }
    }

    fun addLog(level: String, message: String, context: Map<String, Any>? = null) {
        Log.d("ScreenzaPlayer", "[$level] $message")
        // When the buffer is full, the oldest entry is dropped before the new one is added, so the
        // size stays at the limit.
        if (logBuffer.size >= Constants.LOG_BUFFER_MAX) {
            logBuffer.removeAt(0)
        }
        logBuffer.add(LogEntry(level, message, context))
        if (logBuffer.size >= Constants.LOG_FLUSH_THRESHOLD) {
            // Reaching the threshold starts an immediate flush in addition to the timed one.
            viewModelScope.launch { flushLogs() }
        }
    }

    internal suspend fun flushLogs() {
        if (logBuffer.isEmpty()) return
        // A snapshot copy is sent, so new entries go into the emptied buffer while sending is in
        // progress.
        val entries = ArrayList(logBuffer)
        logBuffer.clear()
        for ((index, entry) in entries.withIndex()) {
            val success = repository.sendLog(entry.level, entry.message, entry.context)
            // At the first failed send, that entry and every later one are put back into the
            // buffer for the next flush. They go after any entries added in the meantime.
            if (!success) {
                val remaining = entries.subList(index, entries.size)
                logBuffer.addAll(remaining)
                break
            }
        }
    }

    private fun retryWithBackoff(errorMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            val delayMs = backoff.nextDelay()
            // Truncated to whole seconds for display: 2500 ms shows as 2.
            val retryAfterSeconds = (delayMs / 1000).toInt()
            _state.value = PlayerState.Error(errorMessage, retryAfterSeconds)
            delay(delayMs)
            // The action runs in this same coroutine after the wait.
            action()
        }
    }

    private suspend fun cancelActiveLoopJobs() {
        // This is the Job of the calling coroutine. A loop that calls handleUnauthorized is not
        // cancelled, because cancelling it would make its later suspend calls, such as
        // re-registration, throw instead of running.
        val currentJob = coroutineContext[Job]
        // The network observer and the admin timers are left running.
        val jobs = listOf(heartbeatJob, manifestJob, screenStatusJob, logFlushJob, pollingJob)
        heartbeatJob = null
        manifestJob = null
        screenStatusJob = null
        logFlushJob = null
        pollingJob = null
        jobs.forEach { job ->
            if (job != null && job != currentJob) {
                job.cancel()
            }
        }
    }

    /**
     * Cancels all five loop jobs, including any caller, because it is only used while the
     * ViewModel is being cleared.
     */
    private fun cancelAllJobs() {
        pollingJob?.cancel()
        heartbeatJob?.cancel()
        manifestJob?.cancel()
        screenStatusJob?.cancel()
        logFlushJob?.cancel()
        pollingJob = null
        heartbeatJob = null
        manifestJob = null
        screenStatusJob = null
        logFlushJob = null
    }

    override fun onCleared() {
        super.onCleared()
        cancelAllJobs()
        // The connectivity observer and the admin timers are cancelled here as well, since
        // cancelAllJobs does not cover them.
        networkObserverJob?.cancel()
        adminModeJob?.cancel()
        adminPinLockoutJob?.cancel()
    }
}
