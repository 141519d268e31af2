/*
 * Holds the registered language server supports in a copy-on-write set, so iterating supports sees
 * a snapshot while register and remove run. remove drops the support first, then stops its servers
 * in each open project that is not disposed. dispose only clears the set and stops no server.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.project.ProjectManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import java.util.concurrent.CopyOnWriteArraySet

class LanguageServerSupportRegistryImpl : LanguageServerSupportRegistry {
    /** Supports are equal by id, so each id is registered once. */
    private val registered = CopyOnWriteArraySet<LanguageServerSupport>()

    val supports: Collection<LanguageServerSupport>
        get() = registered

    override fun register(languageServerSupport: LanguageServerSupport) {
        registered += languageServerSupport
    }

    override fun remove(languageServerSupport: LanguageServerSupport) {
        registered -= languageServerSupport
        ProjectManager.getInstance().openProjects.filterNot { it.isDisposed }.forEach {
            LanguageServerManager.getInstance(it).stopServers(languageServerSupport)
        }
    }

    override fun dispose() = registered.clear()
}
