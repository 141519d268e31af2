/*
 * Tracks a project's server configurations in a copy-on-write list. ensureServerStarted adds and
 * starts one per distinct descriptor. stopServer removes one and shuts it down, and discard
 * removes one whose start failed or whose process ended. Removal from the list is the gate:
 * whichever caller removes a configuration first cleans it up, and later callers do nothing.
 * dispose blocks new starts, then stops every server.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate

/**
 * The running servers of a project; they are stopped when the project is disposed.
 */
class LanguageServerManagerImpl : LanguageServerManager, Disposable {
    private val logger = Logger.getInstance(LanguageServerManagerImpl::class.java)
    /**
     * Copy-on-write, so readers iterate without locking while start coroutines call discard.
     */
    private val configurations = CopyOnWriteArrayList<LanguageServerConfigurationImpl<*>>()
    /**
     * Read and written only under the configurations lock, so no server starts after dispose sets
     * it.
     */
    private var isDisposed = false

    /**
     * Can return several configurations, because ids are per support.
     */
    override fun findServerConfigurations(id: LanguageServerConfigurationId): Collection<LanguageServerConfiguration<*>> =
        configurations.filter { it.id == id }

    override fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
        configurations.firstOrNull { it.id == id }

    /**
     * The cast holds because a descriptor of type T serves servers of type S.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : LanguageServerDescriptor<S>, S : LanguageServer> findServerConfigurations(type: Class<T>): Collection<LanguageServerConfiguration<S>> =
        configurations.filter { type.isInstance(it.descriptor) } as Collection<LanguageServerConfiguration<S>>

    override fun findServerConfigurations(filter: Predicate<LanguageServerConfiguration<*>>): Collection<LanguageServerConfiguration<*>> =
        configurations.filter(filter::test)

    /**
     * A snapshot, so later starts and stops do not change it.
     */
    override fun serverConfigurations(): Collection<LanguageServerConfiguration<*>> = configurations.toList()

    override fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        // Checking and adding under one lock means two concurrent calls with equal descriptors
        // create only one configuration.
        val configuration = synchronized(configurations) {
            // Returns from ensureServerStarted itself, so a duplicate descriptor or a disposed
            // manager starts nothing.
            if (isDisposed || configurations.any { it.descriptor == descriptor }) {
                return
            }
            LanguageServerConfigurationImpl(descriptor, this).also { configurations += it }
        }
        // Called outside the lock; start only launches a coroutine.
        configuration.start()
    }

    /**
     * Stops each configuration of that support.
     */
    override fun stopServers(serverSupport: LanguageServerSupport) =
        configurations.filter { it.languageServerSupport == serverSupport }.forEach(::stopServer)

    override fun stopServer(configuration: LanguageServerConfiguration<*>) {
        // Only the caller that removes the configuration shuts it down, so stopping twice sends no
        // second shutdown.
        if (configurations.remove(configuration)) {
            // Blocks the calling thread until shutdown finishes, which includes up to 5 s waiting
            // for the server's answer.
            runBlocking { (configuration as LanguageServerConfigurationImpl<*>).shutdown() }
        }
    }

    /**
     * Stops every configuration with an equal descriptor first, so ensureServerStarted finds none
     * and creates a new one.
     */
    override fun ensureServerRestart(descriptor: LanguageServerDescriptor<*>) {
        configurations.filter { it.descriptor == descriptor }.forEach(::stopServer)
        ensureServerStarted(descriptor)
    }

    override fun ensureServerRestart(configuration: LanguageServerConfiguration<*>) {
        stopServer(configuration)
        ensureServerStarted(configuration.descriptor)
    }

    /** Drops a configuration whose server failed to start or ended by itself. */
    internal fun discard(configuration: LanguageServerConfigurationImpl<*>, message: String, error: Throwable?) {
        // Only the first remover logs the message and disposes, so a failed start that stopServer
        // already removed is not disposed twice here.
        if (configurations.remove(configuration)) {
            logger.warn(message, error)
            configuration.dispose()
        }
    }

    override fun dispose() {
        // Set under the lock that ensureServerStarted uses, so no configuration is added after
        // this point.
        synchronized(configurations) { isDisposed = true }
        // Iterates a snapshot, so stopServer can remove entries during the loop.
        configurations.forEach(::stopServer)
    }
}
