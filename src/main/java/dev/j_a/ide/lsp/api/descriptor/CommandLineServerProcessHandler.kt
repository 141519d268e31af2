package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.KillableProcess
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler

/**
 * Runs the server's command line; it can be killed as well as destroyed.
 */
class CommandLineServerProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine), KillableProcess {
    /**
     * Always true: killProcess below works on any running server.
     */
    override fun canKillProcess(): Boolean = true

    override fun killProcess() {
        // Ends the process without letting it clean up, unlike a normal destroy.
        process.destroyForcibly()
    }
}
