package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Describes a language server of a [serverSupport] in a [project]: which files and features it
 * takes, and how it is launched. Descriptors of the same class, project and support are equal,
 * so a second start of an equal descriptor finds the running server.
 */
abstract class LanguageServerDescriptor<out T : LanguageServer>(
    val project: Project,
    val serverSupport: LanguageServerSupport,
    val serverType: Class<out T>
) {
    /**
     * One instance per descriptor; override to change how this server's client behaves.
     */
    open val clientCustomization: ClientCustomization = ClientCustomization()

    /** Only files of the local file system by default, as servers read files by their path. */
    open fun isSupported(fileSystem: VirtualFileSystem): Boolean = fileSystem.protocol == "file"

    /**
     * By default every file of a supported file system is given to the server.
     */
    open fun isSupported(file: VirtualFile): Boolean = true

    open fun isSupported(feature: ClientFeature): Boolean = true

    /**
     * "example.yaml" gives "yaml"; a file with no extension gives an empty id.
     */
    open fun getLanguageId(file: VirtualFile): String = file.extension.orEmpty()

    /** Adds the server's own type adapters to the Gson of its messages. */
    open fun configureGson(builder: GsonBuilder) = Unit

    /**
     * clientShutdown is run when the client side ends; onServerProcessTermination gets the exit
     * code and the error output.
     */
    abstract fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (exitCode: Int, errorOutput: String) -> Unit
    ): ShutdownAwareLauncher<T>

    /**
     * The class must match exactly: two descriptor subclasses with the same project and support
     * are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LanguageServerDescriptor<*> && other.javaClass == javaClass && other.project == project &&
                other.serverSupport == serverSupport

    /**
     * Leaves the class out; equal descriptors still hash alike, as equals requires.
     */
    override fun hashCode(): Int = 31 * project.hashCode() + serverSupport.hashCode()
}
