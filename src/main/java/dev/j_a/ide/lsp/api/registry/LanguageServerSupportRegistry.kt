/*
 * Application service interface through which LanguageServerSupport implementations are registered
 * and removed. Being Disposable, it can be disposed by the platform.
 */
package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service

import dev.j_a.ide.lsp.api.LanguageServerSupport

/**
 * Registry of [LanguageServerSupport] implementations.
 */
interface LanguageServerSupportRegistry : Disposable {

    companion object {

        @JvmStatic
        fun getInstance(): LanguageServerSupportRegistry = service()

        /**
         * Resolves the same service as getInstance, but can be called from coroutines.
         */
        @JvmStatic
        suspend fun getInstanceAsync(): LanguageServerSupportRegistry = service()
    }

    /**
     * Register the given [languageServerSupport].
     */
    fun register(languageServerSupport: LanguageServerSupport)

    fun remove(languageServerSupport: LanguageServerSupport)
}
