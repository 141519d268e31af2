/*
 * Declares the per-project service that finds, starts, stops and restarts language server
 * configurations. getInstance and getInstanceAsync both resolve this same project service. The
 * companion's helpers scan every open project, so a lookup by configuration id can reach servers
 * outside the current project.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer
import java.util.function.Predicate

interface LanguageServerManager {
    fun findServerConfigurations(id: LanguageServerConfigurationId): Collection<LanguageServerConfiguration<*>>

    fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>?

    fun <T : LanguageServerDescriptor<S>, S : LanguageServer> findServerConfigurations(type: Class<T>): Collection<LanguageServerConfiguration<S>>

    fun findServerConfigurations(filter: Predicate<LanguageServerConfiguration<*>>): Collection<LanguageServerConfiguration<*>>

    fun serverConfigurations(): Collection<LanguageServerConfiguration<*>>

    /**
     * Starts an LSP server for the given [descriptor].
     */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)


    /**
     * Stops the servers of the given [serverSupport].
     */
    fun stopServers(serverSupport: LanguageServerSupport)

    /**
     * Stops the server of the given [configuration].
     */
    fun stopServer(configuration: LanguageServerConfiguration<*>)

    /**
     * Performs a stop & start cycle for a server initialized with the given [descriptor].
     */
    fun ensureServerRestart(descriptor: LanguageServerDescriptor<*>)

    /**
     * Performs a stop & start cycle for the given [configuration].
     */
    fun ensureServerRestart(configuration: LanguageServerConfiguration<*>)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.service<LanguageServerManager>()

        @JvmStatic
        suspend fun getInstanceAsync(project: Project): LanguageServerManager =
            project.service<LanguageServerManager>()

        // Builds a fresh list on each call by flattening the configurations of each qualifying
        // project in open-project order. flatMap keeps any duplicates.
        @JvmStatic
        fun allProjectServerConfigurations(): Collection<LanguageServerConfiguration<*>> =
            ProjectManager.getInstance().openProjects.flatMap {
                // Default, uninitialized and disposed projects contribute an empty list, so no
                // service is requested from a project that is not ready or already gone.
                if (it.isDefault || !it.isInitialized || it.isDisposed) {
                    emptyList()
                } else {
                    getInstance(it).serverConfigurations()
                }
            }

        // Returns the first configuration whose id matches, scanning projects in order, or null
        // when no open project holds one.
        @JvmStatic
        fun findAnyProjectServerById(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
            allProjectServerConfigurations().firstOrNull { it.id == id }
    }
}
