/*
 * Starts a language server as an operating-system process built from a subclass-supplied command
 * line and connects an LSP4J launcher to it. The launcher reads from a pipe whose write end is
 * handed to an output listener on the process, and it writes straight to the process input. A
 * second listener keeps stderr text and passes the exit code and that text to the termination
 * callback. The cleanup block handed to ProcessLauncher closes the pipe, detaches both listeners,
 * runs the client shutdown, stops the process if it is still running and finally shuts down the
 * client executor.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.KillableProcess
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.util.LimitedStringBuilder
import dev.j_a.ide.lsp.util.runSafely
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

abstract class AbstractCommandLineLanguageServerDescriptor<out T : LanguageServer> constructor(
        project: Project,
        serverSupport: LanguageServerSupport,
        serverType: Class<T>,
        private val killProcessOnShutdown: Boolean = false
) : LanguageServerDescriptor<T>(project, serverSupport, serverType) {
    abstract fun createCommandLine(): GeneralCommandLine

    open fun createServerProcess(): OSProcessHandler {
        return CommandLineServerProcessHandler(createCommandLine())
    }

    override fun createServerLauncher(
        client: LanguageClient,
        clientShutdown: Runnable,
        onServerProcessTermination: (exitCode: Int, errorOutput: String) -> Unit): ShutdownAwareLauncher<T> {
        // The two pipe ends are connected here by the PipedOutputStream constructor: bytes written
        // to the writer by the output listener become the launcher's input stream.
        val reader = PipedInputStream()
        val writer = PipedOutputStream(reader)

        val serverProcessHandler = createServerProcess()

        // Falls back to UTF-8 when the process handler reports no charset.
        val outputStreamListener = ServerOutputStreamProcessListener(writer, serverProcessHandler.charset ?: StandardCharsets.UTF_8)
        serverProcessHandler.addProcessListener(outputStreamListener)

        val terminationListener = ProcessTerminationListener(project, onServerProcessTermination)
        serverProcessHandler.addProcessListener(terminationListener)

        val clientExecutor = createClientExecutor()

        // Every JSON-RPC message is wrapped in LanguageServerMessageListenerAdapter, so it is
        // logged and published before LSP4J handles it; configureGson applies this descriptor's
        // Gson setup to the wire format.
        val lspLauncher = LSPLauncher.Builder<T>()
                .setClassLoader(javaClass.classLoader)
                .setLocalService(client)
                .setRemoteInterface(serverType)
                .setInput(reader)
                .setOutput(serverProcessHandler.processInput)
                .setExecutorService(clientExecutor)
                .configureGson { configureGson(it) }
                .wrapMessages { LanguageServerMessageListenerAdapter(project, this, it) }
                .create()

        // Both listeners are removed before the process is stopped, so a shutdown from this block
        // does not fire onServerProcessTermination.
        return ProcessLauncher(serverProcessHandler, lspLauncher) {
            reader.runSafely { close() }
            writer.runSafely { close() }
            serverProcessHandler.runSafely { removeProcessListener(outputStreamListener) }
            serverProcessHandler.runSafely { removeProcessListener(terminationListener) }
            clientShutdown.runSafely { run() }

            // A process that already exited is not stopped again; otherwise killProcess is used
            // only when requested and the handler can kill, and destroyProcess is used in every
            // other case.
            if (!serverProcessHandler.isProcessTerminated) {
                serverProcessHandler.runSafely {
                    // Force-kill only if requested and supported by the process handler
                    if (killProcessOnShutdown && this is KillableProcess && canKillProcess()) {
                        killProcess()
                    }
                    else {
                        destroyProcess()
                    }
                }
            }
            // The executor is shut down last, after the process has been asked to stop.
            clientExecutor.runSafely { shutdown() }
        }
    }

    /**
     * Creates a bounded pool that runs at most one task at a time, named after the server support
     * id; subclasses may supply another executor.
     */
    protected open fun createClientExecutor(): ExecutorService {
        return AppExecutorUtil.createBoundedApplicationPoolExecutor("LSP command line client executor for ${serverSupport.id}", 1)
    }

    private class ProcessTerminationListener(
            private val project: Project,
            private val terminationCallback: (exitCode: Int, errorOutput: String) -> Unit
    ) : ProcessListener {
        private var lastStderrOutput = LimitedStringBuilder()

        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            // Only stderr text is kept, so the callback receives error output and never stdout.
            if (outputType == ProcessOutputType.STDERR) {
                lastStderrOutput.append(event.text)
            }
        }

        override fun processTerminated(event: ProcessEvent) {
            // Once the project is disposed, the termination callback is skipped.
            if (project.isDisposed) {
                return
            }
            terminationCallback(event.exitCode, lastStderrOutput.toString())
        }
    }
}
