/*
 * Manages one server connection for a descriptor, from launch through the initialize handshake to
 * shutdown. start launches a coroutine in the support's plugin scope that creates the launcher,
 * starts listening and sends initialize. It then stores the answered capabilities, server info and
 * position encoding, sends initialized, and completes the initialized deferred. Every request
 * passes through sendRequestAsync, which suspends on that deferred. Requests made before the
 * handshake therefore wait, and requests after a failed or cancelled start throw. dispose cancels
 * the deferred and shuts the launcher down exactly once. Launch failures and process exits reach
 * the manager through discard.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.ProcessLauncher
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import dev.j_a.lsp.ide.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ExecuteCommandCapabilities
import org.eclipse.lsp4j.GeneralClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * One server of a [descriptor]: started by [start], usable once it answered `initialize`, and
 * released by [dispose].
 */
class LanguageServerConfigurationImpl<T : LanguageServer>(
    override val descriptor: LanguageServerDescriptor<T>,
    private val manager: LanguageServerManagerImpl
) : UserDataHolderBase(), LanguageServerConfiguration<T>, Disposable {
    override val project: Project
        get() = descriptor.project
    /**
     * Built from the support alone, so every configuration of one support shares this id.
     */
    override val id = LanguageServerConfigurationId.create(descriptor.serverSupport)
    /**
     * Declares command execution, showMessage and every position encoding, in PositionEncoding
     * order; the server picks one in its answer.
     */
    override val clientCapabilities = ClientCapabilities().apply {
        workspace = WorkspaceClientCapabilities().apply { executeCommand = ExecuteCommandCapabilities() }
        window = WindowClientCapabilities().apply { showMessage = WindowShowMessageRequestCapabilities() }
        general = GeneralClientCapabilities().apply { positionEncodings = PositionEncoding.entries.map { it.id } }
    }
    /**
     * Receives the server's requests and notifications for this descriptor's project.
     */
    override val ideClient = IdeLanguageClient(project, descriptor)
    override val lsp4jClient: LanguageClient
        get() = ideClient

    /**
     * Utf16 until the server answers initialize. Volatile because the start coroutine writes it
     * while other threads read it.
     */
    @Volatile
    override var positionEncoding = PositionEncoding.Utf16
        private set

    /**
     * An empty store until initialize answers, so features read as undeclared before then.
     */
    @Volatile
    override var serverCapabilities = ServerCapabilitiesStore()
        private set

    @Volatile
    override var serverInfo: ServerInfo? = null
        private set

    /**
     * Reading this before start assigns it throws. sendRequestAsync reads it only after
     * initialized has completed.
     */
    override lateinit var server: SuspendingIdeLanguageServer<T>
        private set

    /**
     * Written once by start. The local variable of the same name in start is why that code assigns
     * through this@.
     */
    @Volatile
    private var launcher: ShutdownAwareLauncher<T>? = null
    /**
     * Throws IllegalStateException until start has created the launcher.
     */
    override val serverLauncher: Launcher<out LanguageServer>
        get() = launcher ?: error("${id.id} is not started")
    /**
     * Null before launch, or when the launcher is not a ProcessLauncher.
     */
    override val serverProcess
        get() = (launcher as? ProcessLauncher<*>)?.processHandler

    /**
     * Bumped when the stored capabilities change, so callers can tell that cached answers are
     * stale.
     */
    private val modificationCount = AtomicLong()
    /**
     * Completes normally after the handshake, exceptionally on a start failure, and is cancelled
     * by dispose or the client shutdown callback.
     */
    private val initialized = CompletableDeferred<Unit>()
    private val isDisposed = AtomicBoolean()
    /**
     * Kept so shutdown can cancel a start that is still running.
     */
    private var startJob: Job? = null

    override fun getModificationCount(): Long = modificationCount.get()

    override fun incrementModificationCounter() {
        modificationCount.incrementAndGet()
    }

    override fun getDisposable(): Disposable = this

    /** Launches the server and initializes it, in the support's scope. */
    internal fun start() {
        startJob = descriptor.serverSupport.pluginScope.launch {
            var launcher: ShutdownAwareLauncher<T>? = null
            try {
                // clientShutdown cancels initialized, so waiting requests end with
                // CancellationException. A process exit discards this configuration, with the exit
                // code and error output in the message.
                launcher = descriptor.createServerLauncher(ideClient, { initialized.cancel() }) { exitCode, errorOutput ->
                    manager.discard(this@LanguageServerConfigurationImpl, "${id.id} ended with exit code $exitCode: $errorOutput", null)
                }
                this@LanguageServerConfigurationImpl.launcher = launcher
                server = SuspendingLanguageServer(launcher.remoteProxy)
                // Must come before initialize, or no answer would be read. For a ProcessLauncher
                // this also starts the process handler's notifications.
                launcher.startListening()
                val result = server.initialize(InitializeParams().apply {
                    // The LSP parent process id, which lets the server exit if this IDE process
                    // ends.
                    processId = ProcessHandle.current().pid().toInt()
                    // Null when the project has no base path.
                    rootUri = project.basePath?.let { Path.of(it).toUri().toString() }
                    capabilities = clientCapabilities
                })
                // Stored before initialized completes, so every request resumed by the await sees
                // the answered capabilities.
                serverCapabilities = ServerCapabilitiesStore(result.capabilities)
                serverInfo = result.serverInfo
                positionEncoding = PositionEncoding.of(result.capabilities.positionEncoding)
                incrementModificationCounter()
                // Sent after the initialize answer, as LSP requires, and before requests are
                // released at the next line.
                server.initialized(InitializedParams())
                initialized.complete(Unit)
            } catch (e: Throwable) {
                // No effect if dispose already cancelled the deferred; otherwise waiting requests
                // fail with this error.
                initialized.completeExceptionally(e)
                // Also runs on cancellation. discard acts only if the manager still lists this
                // configuration.
                manager.discard(this@LanguageServerConfigurationImpl, "${id.id} failed to start", e)
                if (e is CancellationException) {
                    // stopped while starting: the launcher may have come after dispose()
                    launcher?.shutdown()
                }
            }
        }
    }

    /** Sends `shutdown` and `exit` to an initialized server, then releases it. */
    internal suspend fun shutdown() {
        // A start still in progress is cancelled; its catch block then shuts down the launcher it
        // created.
        startJob?.cancel()
        // A start that ended in cancellation gets no shutdown or exit messages.
        if (initialized.isCompleted && !initialized.isCancelled) {
            try {
                // Waits at most 5000 ms for the shutdown answer; on timeout it yields null and
                // exit is still sent.
                withTimeoutOrNull(SHUTDOWN_TIMEOUT_MILLIS) { server.shutdown() }
                server.exit()
            } catch (e: Exception) {
                // Failures are logged so dispose below still runs.
                lspClientLogger.warn("${id.id} did not shut down", e)
            }
        }
        dispose()
    }

    /** Closes the connection and stops the server process. */
    override fun dispose() {
        // compareAndSet lets only the first of shutdown, discard or other callers release the
        // server.
        if (isDisposed.compareAndSet(false, true)) {
            // Wakes requests waiting in sendRequestAsync with CancellationException; no effect if
            // initialized has already completed.
            initialized.cancel()
            // Null if start has not created the launcher yet. In that case start's own catch shuts
            // it down on cancellation.
            launcher?.shutdown()
        }
    }

    /**
     * Returns at once. Errors, including the CancellationException after dispose, are logged
     * rather than thrown.
     */
    override fun sendRequest(action: suspend (SuspendingLanguageServer<T>) -> Unit) {
        descriptor.serverSupport.pluginScope.launch {
            try {
                sendRequestAsync(action)
            } catch (e: Exception) {
                lspClientLogger.warn("Request to ${id.id} failed", e)
            }
        }
    }

    /**
     * Suspends until the handshake is done, then throws if the start failed or the configuration
     * was disposed.
     */
    override suspend fun <R> sendRequestAsync(action: suspend (SuspendingLanguageServer<T>) -> R): R {
        initialized.await()
        return action(server)
    }

    /**
     * Runs the action on the typed LSP4J proxy and awaits its future; a null future means no
     * result.
     */
    override fun sendCustomRequest(params: Any?, action: T.() -> CompletableFuture<*>?) =
        sendRequest { it.remoteProxy.action()?.await() }

    override suspend fun <R> sendCustomRequestAsync(params: Any?, action: T.() -> CompletableFuture<R?>?): R? =
        sendRequestAsync { it.remoteProxy.action()?.await() }

    /**
     * Prints as the support's id, which is also what log messages use.
     */
    override fun toString(): String = id.id

    private companion object {
        const val SHUTDOWN_TIMEOUT_MILLIS = 5_000L
    }
}
