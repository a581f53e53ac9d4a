/*
 * App-wide timing, retry, notification and configuration values, held as compile-time constants so
 * callers get them inlined. Every *_MS value is in milliseconds. The *_MAX, *_COUNT, *_ATTEMPTS
 * and *_THRESHOLD values are plain counts.
 */
package ai.syverex.screenzav2.util

object Constants {
    const val DEFAULT_SERVER_URL = "https://app.signage.example"

    // Heartbeat
    const val HEARTBEAT_INTERVAL_MS = 60_000L
    /**
     * The heartbeat ID 1001 differs from BOOT_SERVICE_NOTIFICATION_ID 1002, so posting one
     * notification does not replace the other.
     */
    const val HEARTBEAT_NOTIFICATION_ID = 1001
    const val HEARTBEAT_CHANNEL_ID = "screenza_heartbeat"
    const val HEARTBEAT_CHANNEL_NAME = "Screenza Player"

    // Manifest polling
    const val MANIFEST_POLL_INTERVAL_MS = 15_000L

    // Screen status
    const val SCREEN_STATUS_INTERVAL_MS = 60_000L

    // Watchdog
    const val WATCHDOG_INTERVAL_MS = 5_000L

    // Boot start
    const val BOOT_START_DELAY_MS = 2_000L
    const val BOOT_SERVICE_NOTIFICATION_ID = 1002
    const val BOOT_WAKE_LOCK_TIMEOUT_MS = 15_000L
    const val BOOT_START_MAX_ATTEMPTS = 3
    const val BOOT_START_RETRY_DELAY_MS = 3_000L
    const val KIOSK_RETURN_DELAY_MS = 750L

    // Admin PIN
    const val ADMIN_TIMEOUT_MS = 5 * 60 * 1000L
    /**
     * The admin timeout above works out to 5 × 60 × 1000 = 300 000 ms. The last factor is a Long
     * literal, so the product is a Long.
     */
    const val ADMIN_TIMER_TICK_MS = 1_000L
    const val ADMIN_PIN_MAX_ATTEMPTS = 3
    const val ADMIN_PIN_LOCKOUT_MS = 30_000L

    // Back key sequence that opens the admin PIN dialog
    const val BACK_KEY_SEQUENCE_WINDOW_MS = 3_000L
    const val BACK_KEY_SEQUENCE_COUNT = 5

    // Exponential backoff
    const val BACKOFF_INITIAL_MS = 3_000L
    /**
     * With the 3 000 ms start and the 2.0 multiplier, delays run 3 000, 6 000, 12 000 and so on.
     * The eighth call would give 3 000 × 2^7 = 384 000, which is clipped to this 300 000 cap.
     */
    const val BACKOFF_MAX_MS = 300_000L
    const val BACKOFF_MULTIPLIER = 2.0

    // Pairing polling
    const val POLL_PAIRING_INTERVAL_MS = 3_000L

    // Log batching
    const val LOG_BUFFER_MAX = 100
    const val LOG_FLUSH_INTERVAL_MS = 30_000L
    const val LOG_FLUSH_THRESHOLD = 10

    // Default admin PIN
    const val ADMIN_DEFAULT_PIN = "1987"
}
