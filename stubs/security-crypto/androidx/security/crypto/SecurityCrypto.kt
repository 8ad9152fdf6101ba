// Stand-in for androidx.security:security-crypto: MasterKey and EncryptedSharedPreferences with only the members this app calls; values are encrypted with AES-GCM from javax.crypto.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** An AES-256 key, made once and kept in a private preferences file (no AndroidKeyStore here). */
class MasterKey private constructor(internal val key: SecretKey) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        fun setKeyScheme(keyScheme: KeyScheme): Builder = this

        fun build(): MasterKey = synchronized(MasterKey::class.java) {
            val store = context.getSharedPreferences("androidx_security_crypto_master_key", Context.MODE_PRIVATE)
            val saved = store.getString("aes256_gcm", null)
            val bytes = if (saved != null) Base64.decode(saved, Base64.NO_WRAP) else {
                val made = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
                store.edit().putString("aes256_gcm", Base64.encodeToString(made, Base64.NO_WRAP)).commit()
                made
            }
            MasterKey(SecretKeySpec(bytes, "AES"))
        }
    }
}

/** Ordinary SharedPreferences of the given name whose string values are stored as base64(IV + AES-GCM ciphertext). */
class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    private val key: SecretKey,
) : SharedPreferences by prefs {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey.key)
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    override fun getString(key: String?, defValue: String?): String? = prefs.getString(key, null)?.let(::decrypt) ?: defValue

    override fun getAll(): Map<String, *> = prefs.all.mapValues { (_, value) -> if (value is String) decrypt(value) else value }

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String?, value: String?) = apply { if (value == null) editor.remove(key) else editor.putString(key, encrypt(value)) }
        override fun putStringSet(key: String?, values: MutableSet<String>?) = apply { editor.putStringSet(key, values) }
        override fun putInt(key: String?, value: Int) = apply { editor.putInt(key, value) }
        override fun putLong(key: String?, value: Long) = apply { editor.putLong(key, value) }
        override fun putFloat(key: String?, value: Float) = apply { editor.putFloat(key, value) }
        override fun putBoolean(key: String?, value: Boolean) = apply { editor.putBoolean(key, value) }
        override fun remove(key: String?) = apply { editor.remove(key) }
        override fun clear() = apply { editor.clear() }
        override fun commit() = editor.commit()
        override fun apply() = editor.apply()
    }
}
