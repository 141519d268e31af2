// Stand-in for the IntelliJ Platform's process handlers: OSProcessHandler starts the process of a
// command line and, from startNotify() on, hands its stdout and stderr text to the listeners and
// then its exit code.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ProcessOutputType private constructor(name: String) : Key<Any>(name) {
    companion object {
        @JvmField
        val STDOUT = ProcessOutputType("stdout")

        @JvmField
        val STDERR = ProcessOutputType("stderr")
    }
}

class ProcessEvent(val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

    fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()

    @Volatile
    var isProcessTerminated = false
        private set

    abstract val processInput: OutputStream?

    abstract fun startNotify()

    abstract fun destroyProcess()

    fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

    fun removeProcessListener(listener: ProcessListener) = listeners.remove(listener)

    protected fun notifyTextAvailable(text: String, outputType: Key<*>) =
        listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }

    protected fun notifyProcessTerminated(exitCode: Int) {
        isProcessTerminated = true
        listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
    }
}

open class OSProcessHandler(commandLine: GeneralCommandLine) : ProcessHandler() {
    val process: Process = commandLine.createProcess()
    val charset: Charset? = commandLine.charset

    override val processInput: OutputStream
        get() = process.outputStream

    /**
     * Unlike the platform's handler, listeners get no startNotified event here; only text chunks
     * and the final termination are reported.
     */
    override fun startNotify() {
        val readers = listOf(process.inputStream to ProcessOutputType.STDOUT, process.errorStream to ProcessOutputType.STDERR)
            .map { (stream, type) ->
                thread(isDaemon = true, name = "$type of pid ${process.pid()}") {
                    val buffer = CharArray(8192)
                    runCatching {
                        InputStreamReader(stream, charset ?: Charsets.UTF_8).use { reader ->
                            generateSequence { reader.read(buffer) }.takeWhile { it >= 0 }
                                .forEach { notifyTextAvailable(String(buffer, 0, it), type) }
                        }
                    }
                }
            }
        thread(isDaemon = true, name = "waiting for pid ${process.pid()}") {
            val exitCode = process.waitFor()
            readers.forEach { it.join() }
            notifyProcessTerminated(exitCode)
        }
    }

    override fun destroyProcess() {
        // Only destroys the process; the platform's destroyProcess first tells listeners
        // processWillTerminate, which this stub never sends.
        process.destroy()
    }
}
