package com.jalnomex.madaqian

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Keeps this device's credentials as JSON in the encrypted preferences. When none are stored,
 * the generator supplies them and they are saved.
 */
class SecureDeviceStore(
    private val preferences: SharedPreferences,
    private val generator: () -> DeviceCredentials?,
) {
    val hasCredentials: Boolean get() = preferences.contains(KEY)

    fun load(): DeviceCredentials? =
        preferences.getString(KEY, null)?.let { DeviceCredentials.fromJson(JSONObject(it)) }
            ?: generator()?.also(::save)

    fun save(credentials: DeviceCredentials) {
        preferences.edit().putString(KEY, credentials.toJson().toString()).commit()
    }

    private companion object {
        const val KEY = "device_credentials"
    }
}

/**
 * Carries over the device id and secret that older versions kept in plain preferences; the
 * controller removes the plain secret once the secure store holds credentials.
 */
class RemovingCredentialGenerator(private val preferences: SharedPreferences) : () -> DeviceCredentials? {
    override fun invoke(): DeviceCredentials? {
        val deviceId = preferences.getString("device_id", null) ?: return null
        val deviceSecret = preferences.getString("device_secret", null) ?: return null
        return DeviceCredentials(deviceId, deviceSecret)
    }
}

fun createSecureRandomCredentialGenerator(): () -> DeviceCredentials? = DeviceCredentials::fresh
