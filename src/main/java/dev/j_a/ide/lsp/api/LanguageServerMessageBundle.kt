/*
 * Looks up localized strings by key in the messages.LanguageServerMessageBundle resource bundle.
 */
package dev.j_a.ide.lsp.api

import com.intellij.DynamicBundle

object LanguageServerMessageBundle : DynamicBundle("messages.LanguageServerMessageBundle") {
    @JvmStatic
    fun i18n(key: String): String = getMessage(key)
}
