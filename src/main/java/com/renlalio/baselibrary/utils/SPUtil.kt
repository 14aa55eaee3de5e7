/*
 * Wraps one private SharedPreferences file, with typed getters that fall back to defaults and
 * putters that return the wrapper for chaining.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseApplication

/**
 * The app's settings store; puts chain.
 */
class SPUtil private constructor(private val sp: SharedPreferences) {

    companion object {
        private const val NAME = "sp_util"

        /** Android keeps one preferences object per name, so this wrapper is cheap. */
        fun getInstance() =
            SPUtil(BaseApplication.context.getSharedPreferences(NAME, Context.MODE_PRIVATE))
    }

    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)

    fun getInt(key: String, default: Int = 0) = sp.getInt(key, default)

    fun getLong(key: String, default: Long = 0L) = sp.getLong(key, default)

    /**
     * Only getString can give null, when the key is missing and no default is passed.
     */
    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)

    /**
     * Each put opens its own editor and calls apply, which updates memory at once and writes to
     * disk in the background; putString with null removes the key.
     */
    fun putBoolean(key: String, value: Boolean) = apply { sp.edit().putBoolean(key, value).apply() }

    fun putInt(key: String, value: Int) = apply { sp.edit().putInt(key, value).apply() }

    fun putLong(key: String, value: Long) = apply { sp.edit().putLong(key, value).apply() }

    fun putString(key: String, value: String?) = apply { sp.edit().putString(key, value).apply() }
}
