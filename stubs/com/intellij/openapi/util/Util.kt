// Stand-in for the IntelliJ Platform's com.intellij.openapi.util types.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class Key<T>(private val name: String) {
    override fun toString() = name
}

interface ModificationTracker {
    fun getModificationCount(): Long
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder

open class UserDataHolderBase : UserDataHolderEx {
    private val data = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}

/**
 * The platform's TextRange asserts that startOffset is not above endOffset; this stub makes no
 * range check.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
    fun shiftLeft(delta: Int) = shiftRight(-delta)
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}
