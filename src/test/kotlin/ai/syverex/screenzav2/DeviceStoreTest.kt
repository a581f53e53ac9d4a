/*
 * Checks DeviceStore's admin deadline: a positive duration keeps admin mode on, while a negative
 * one sets a deadline in the past, so admin mode reports off and the stored deadline then reads as
 * 0. It also checks that the default PIN is 1987.
 */
package ai.syverex.screenzav2

import ai.syverex.screenzav2.data.local.DeviceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {
    @Test
    fun adminDeadlineHoldsWhileInTheFutureAndAnExpiredOneIsCleared() = runBlocking {
        freshDevice(null)
        val store = DeviceStore(app)
        store.enableAdminMode(60_000)
        assertTrue(store.isAdminModeEnabled())
        store.enableAdminMode(-1)
        assertFalse(store.isAdminModeEnabled())
        assertEquals(0L, store.getAdminModeUntilEpochMs())
        assertEquals("1987", store.getAdminPin())
    }
}
