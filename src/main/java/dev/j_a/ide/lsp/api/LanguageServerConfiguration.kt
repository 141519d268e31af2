package dev.j_a.ide.lsp.api

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatureWithValue
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.lsp.ide.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

interface LanguageServerConfiguration<T : LanguageServer> : UserDataHolderEx, ModificationTracker {
    val project: Project

    val id: LanguageServerConfigurationId

    /**
     * Callers invoke this when the configuration changes, so that ModificationTracker users can
     * see the change.
     */
    fun incrementModificationCounter()

    /**
     * The [LanguageServerSupport] this serverConfiguration is associated with.
     */
    val languageServerSupport: LanguageServerSupport
        get() = descriptor.serverSupport

    /**
     * The descriptor for this [LanguageServerConfiguration].
     */
    val descriptor: LanguageServerDescriptor<T>


    fun getDisposable(): Disposable

    /**
     * The client capabilities.
     */
    val clientCapabilities: ClientCapabilities

    /**
     * The language server position encoding.
     */
    val positionEncoding: PositionEncoding

    /**
     * The [IdeLanguageClient] used by IDE components.
     */
    val ideClient: IdeLanguageClient

    /**
     * The vanilla LSP4J [LanguageClient].
     */
    val lsp4jClient: LanguageClient

    /**
     * The [SuspendingIdeLanguageServer] that connects to the server.
     */
    val server: SuspendingIdeLanguageServer<T>

    /**
     * The server capabilities.
     */
    val serverCapabilities: ServerCapabilitiesStore

    /**
     * The server info.
     */
    val serverInfo: ServerInfo?

    /**
     * The server launcher.
     */
    val serverLauncher: Launcher<out LanguageServer>

    /**
     * Returns the process handler of the related LSP server, or `null` if there is none.
     */
    val serverProcess: ProcessHandler?
        get() = null

    /**
     * Returns the PID of the related LSP server process, or `null` if the server process is not an OS process.
     */
    val serverProcessPid: Long?
        get() = (serverProcess as? OSProcessHandler)?.process?.pid()

    /**
     * Returns `true` if the server supports the passed [VirtualFile], the requested [ServerFeature] and the requested [ClientFeature],
     * checking only the parameters that are not `null`.
     * Note: at least one of the parameters must be not `null`.
     */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature?, clientFeature: ClientFeature?): Boolean {
        // Runs only with JVM assertions on. Without them, all-null arguments fall through and the
        // method returns true.
        assert(file != null || serverFeature != null || clientFeature != null)

        return when {
            // A file must pass both checks: its file system, then the file itself. Either one
            // failing rejects it.
            file != null && (!descriptor.isSupported(file.getFileSystem()) || !descriptor.isSupported(file)) ->
                false

            // A client feature needs two things: the client must declare it in its capabilities,
            // and the descriptor must also allow it.
            clientFeature != null && (!(clientCapabilities.contains(clientFeature)) || !descriptor
                .isSupported(clientFeature)) ->
                false

            // A server feature is checked against the server's capabilities. When a file is given,
            // its language id is passed too. With no file, both are null.
            serverFeature != null &&
                    !serverFeature.isAvailable(serverCapabilities, file, file?.let { descriptor.getLanguageId(it) }) ->
                false

            else -> true
        }
    }

    /**
     * Returns a value of the given [serverFeature] of the server, applied to the given [file], if the server
     * [isSupported] the given [file], [serverFeature] and [clientFeature], or `null` otherwise.
     */
    fun <T> getValueIfSupported(
        file: VirtualFile?,
        serverFeature: ServerFeatureWithValue<T & Any>,
        clientFeature: ClientFeature?
    ): T? =
        when {
            // The feature value is read only after every non-null argument has passed isSupported.
            // Otherwise the result is null.
            !isSupported(file, serverFeature, clientFeature) ->
                null

            else ->
                serverFeature.getValue(serverCapabilities, file, file?.let { descriptor.getLanguageId(it) })
        }

    /**
     * Sends a request to the underlying server using the given [action].
     */
    fun sendRequest(action: suspend (SuspendingLanguageServer<T>) -> Unit)

    /**
     * Sends a request to the underlying server using the given [action] and returns its result.
     */
    suspend fun <R> sendRequestAsync(action: suspend (SuspendingLanguageServer<T>) -> R): R

    /**
     * Sends a custom request to the underlying server with optional [params], using the given [action].
     */
    fun sendCustomRequest(params: Any? = null, action: (T).() -> CompletableFuture<*>?)

    /**
     * Sends a custom request to the underlying server with optional [params], using the given [action], and returns its result.
     */
    suspend fun <R> sendCustomRequestAsync(params: Any? = null, action: (T).() -> CompletableFuture<R?>?): R?
}
