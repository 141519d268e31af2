/*
 * Forwards editor file-open events to language server supports. For each opened file, every
 * support in the registry receives the file and a starter. The starter passes ensureStarted to the
 * project's LanguageServerManager, which starts a server only if no equal descriptor is already
 * running.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry

/**
 * Hands a file opened in an editor to every registered support, with a starter for its servers.
 */
class LanguageServerFileOpenedListener : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        val project = source.project
        // A starter is created per event and bound to the opened file's project.
        val starter = object : LanguageServerSupport.LanguageServerStarter {
            override fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>) =
                LanguageServerManager.getInstance(project).ensureServerStarted(serverDescriptor)
        }
        (LanguageServerSupportRegistry.getInstance() as LanguageServerSupportRegistryImpl).supports.forEach {
            // Each support decides for itself whether the file concerns it;
            // YamlLanguageServerSupport acts only on yaml and yml files.
            it.fileOpened(project, file, starter)
        }
    }
}
