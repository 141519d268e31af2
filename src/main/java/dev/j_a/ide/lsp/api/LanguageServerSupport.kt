package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.lifecycle.LifecycleService
import kotlinx.coroutines.CoroutineScope
import javax.swing.Icon

/**
 * The interface to be implemented for LSP-related features.
 */
interface LanguageServerSupport {
    /**
     * BaseLanguageServerSupport bases equals and hashCode on this id alone, so it must be unique
     * per support.
     */
    val id: LanguageServerSupportId
    val logger: Logger
    val pluginDescriptor: PluginDescriptor
    val displayName: String

    /**
     * The default pluginScope is the application-wide scope, so work launched in it is not bound
     * to any single project.
     */
    val serverTypeIcon: Icon?
    val pluginScope: CoroutineScope
        get() = LifecycleService.applicationScope()

    /**
     * Called when a file is opened, with a [LanguageServerStarter] to start servers for it.
     */
    fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

    /**
     * This interface is passed to the [fileOpened] method, and allows explicitly starting
     * language servers.
     */
    interface LanguageServerStarter {
        /**
         * Start an LSP server corresponding to the passed [serverDescriptor].
         */
        fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>)
    }
}
