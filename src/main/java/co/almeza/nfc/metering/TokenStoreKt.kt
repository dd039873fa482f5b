@file:JvmName("TokenStoreKt")

package co.almeza.nfc.metering

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate yields one DataStore per process for this file name.
 */
internal val Context.tokenDataStore by preferencesDataStore(name = "co.almeza.nfc.metering")
