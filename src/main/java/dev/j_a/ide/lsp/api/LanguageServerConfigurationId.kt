/*
 * Wraps the string that names one server configuration. find resolves it through the project's
 * LanguageServerManager.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

@JvmInline
value class LanguageServerConfigurationId(val id: String) {
    fun find(project: Project): LanguageServerConfiguration<*>? {
        return LanguageServerManager.getInstance(project)
            .findServerConfiguration(this)
    }

    companion object {
        private val idCounter = AtomicInteger(1)

        /**
         * The atomic counter starts at 1, so concurrent calls still get distinct suffixes.
         */
        fun create(serverSupport: LanguageServerSupport): LanguageServerConfigurationId {
            return LanguageServerConfigurationId("$serverSupport-${idCounter.getAndIncrement()}")
        }
    }

}
