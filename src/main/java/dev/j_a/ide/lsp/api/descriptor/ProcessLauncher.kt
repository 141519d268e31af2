package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.process.OSProcessHandler
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.jsonrpc.Launcher
import java.util.concurrent.Future

/**
 * The launcher of a server process: the process output starts flowing when listening starts, and
 * [shutdown] runs the given block.
 */
class ProcessLauncher<T>(
    val processHandler: OSProcessHandler,
    private val launcher: Launcher<T>,
    private val onShutdown: () -> Unit
) : ShutdownAwareLauncher<T>, Launcher<T> by launcher {
    override fun startListening(): Future<Void> {
        // LSP4J starts reading first; startNotify then delivers the process output, so the first
        // output finds a reader.
        val listening = launcher.startListening()
        processHandler.startNotify()
        return listening
    }

    /**
     * Runs only the given block; the wrapped launcher has no shutdown of its own.
     */
    override fun shutdown() = onShutdown()
}
