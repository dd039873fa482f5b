/*
 * Keeps an encrypted token with its expiry time, plus a last-authorization timestamp, in a
 * Preferences DataStore. The token is encrypted with a Tink AES-256-GCM AEAD whose keyset is kept
 * in SharedPreferences and protected by an Android Keystore master key. The ciphertext is
 * Base64-encoded before it is stored. Loading reverses these steps and returns null when nothing
 * is stored or decryption fails.
 */
package co.almeza.nfc.metering

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import kotlinx.coroutines.flow.first

/**
 * The delegate keeps one DataStore instance per process for this file name; a second active
 * instance for the same file would cause DataStore errors.
 */
internal val Context.tokenDataStore by preferencesDataStore(name = "co.almeza.nfc.metering")

/**
 * Persists the JWT securely using Tink AEAD backed by an Android Keystore master key.
 */
internal class TokenStore(context: Context) {

    private val appContext = context.applicationContext
    private val dataStore = appContext.tokenDataStore

    // Built on first encrypt or decrypt; the builder loads the stored keyset or creates and saves
    // a new one.
    private val aead: Aead by lazy {
        AeadConfig.register()
        val handle = AndroidKeysetManager.Builder()
            .withSharedPref(appContext, KEYSET_PREF_NAME, KEYSET_PREF_FILE)
            .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
            .withMasterKeyUri("android-keystore://$MASTER_KEY_URI")
            .build()
            .keysetHandle
        handle.getPrimitive(RegistryConfiguration.get(), Aead::class.java)
    }

    suspend fun saveToken(token: String, expiresAtMillis: Long) {
        // The AAD is authenticated but not stored, so decryption succeeds only with the same AAD
        // bytes.
        val encrypted = aead.encrypt(token.toByteArray(Charsets.UTF_8), AAD)
        val b64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        // Token and expiry are written in one edit, so they are committed together.
        dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = b64
            prefs[KEY_EXP] = expiresAtMillis
        }
    }

    suspend fun loadToken(): TokenSnapshot? {
        val prefs = dataStore.data.first()
        val b64 = prefs[KEY_TOKEN] ?: return null
        // If the expiry is missing, 0L is used.
        val exp = prefs[KEY_EXP] ?: 0L
        // A token that cannot be decoded or decrypted is treated as absent
        val token = runCatching {
            val ct = Base64.decode(b64, Base64.NO_WRAP)
            val pt = aead.decrypt(ct, AAD)
            String(pt, Charsets.UTF_8)
        }.getOrNull() ?: return null
        // The expiry is returned unchecked; callers decide whether the token is still valid.
        return TokenSnapshot(token, exp)
    }

    suspend fun clearToken() {
        dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_EXP)
        }
    }

    suspend fun saveLastAuthorizedAt(timestampMs: Long) {
        dataStore.edit { it[KEY_LAST_AUTH] = timestampMs }
    }

    suspend fun loadLastAuthorizedAt(): Long {
        val prefs = dataStore.data.first()
        return prefs[KEY_LAST_AUTH] ?: 0L
    }

    companion object {
        private const val MASTER_KEY_URI = "co.almeza.nfc.metering.master_key"
        private const val KEYSET_PREF_NAME = "__almeza_nfc_keyset__"
        private const val KEYSET_PREF_FILE = "co.almeza.nfc.metering.keyset"
        /**
         * If this value changes, tokens already stored fail to decrypt and loadToken returns null.
         */
        private val AAD = "co.almeza.nfc.metering.token".toByteArray(Charsets.UTF_8)

        private val KEY_TOKEN = stringPreferencesKey("jwt")
        private val KEY_EXP = longPreferencesKey("jwt_exp")
        private val KEY_LAST_AUTH = longPreferencesKey("last_authorized_at")
    }
}
