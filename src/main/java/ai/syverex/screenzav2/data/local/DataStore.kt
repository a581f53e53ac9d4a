package ai.syverex.screenzav2.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences file, kept by DeviceStore. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "screenza_device")
