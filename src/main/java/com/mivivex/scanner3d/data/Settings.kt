/*
 * Stores app settings and a login session in one preferences DataStore named "settings", and
 * exposes each value as a Flow that emits again on every change, with defaults for absent keys.
 * Each setter runs a single atomic edit. Changing the base URL also removes the stored token and
 * email, so a session saved before the change is not read back afterwards.
 */
package com.mivivex.scanner3d.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.mivivex.scanner3d.BuildConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The property delegate keeps one DataStore per process for this name, so every Settings instance
 * reads and writes the same data.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

class Settings(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val legacyDefaultUrl = "http://192.168.10.138:8010"
    val baseUrl: Flow<String> = context.dataStore.data.map {
        // A stored legacy default URL is treated like an unset value.
        if (it[baseUrlKey] == legacyDefaultUrl) BuildConfig.DEFAULT_BASE_URL
        else it[baseUrlKey] ?: BuildConfig.DEFAULT_BASE_URL
    }

    private val objectModeKey = booleanPreferencesKey("object_mode")
    private val backdropKey = booleanPreferencesKey("backdrop")
    // Object mode defaults to true and backdrop to false when never set.
    val objectMode: Flow<Boolean> = context.dataStore.data.map { it[objectModeKey] ?: true }
    val backdrop: Flow<Boolean> = context.dataStore.data.map { it[backdropKey] ?: false }

    private val sessionTokenKey = stringPreferencesKey("session_token")
    private val sessionEmailKey = stringPreferencesKey("session_email")
    // Missing session values read as empty strings, not null, so callers check for emptiness.
    val sessionToken: Flow<String> = context.dataStore.data.map { it[sessionTokenKey].orEmpty() }
    val sessionEmail: Flow<String> = context.dataStore.data.map { it[sessionEmailKey].orEmpty() }

    suspend fun setBaseUrl(value: String) {
        context.dataStore.edit {
            it[baseUrlKey] = value.trim().trimEnd('/')
            it.remove(sessionTokenKey)
            it.remove(sessionEmailKey)
        }
    }

    suspend fun setObjectMode(value: Boolean) { context.dataStore.edit { it[objectModeKey] = value } }
    suspend fun setBackdrop(value: Boolean) { context.dataStore.edit { it[backdropKey] = value } }

    suspend fun setSession(token: String, email: String) {
        context.dataStore.edit {
            it[sessionTokenKey] = token
            it[sessionEmailKey] = email
        }
    }

    // Clears only the two session keys in one edit, leaving the URL and mode flags as they are.
    suspend fun clearSession() {
        context.dataStore.edit {
            it.remove(sessionTokenKey)
            it.remove(sessionEmailKey)
        }
    }
}
