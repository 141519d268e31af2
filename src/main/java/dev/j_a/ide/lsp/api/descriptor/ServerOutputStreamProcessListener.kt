/*
 * Feeds a server process's standard output into the stream that LSP4J's JSON-RPC reader consumes.
 * The process handler delivers output as decoded text, and this listener encodes that text back to
 * bytes before writing.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import dev.j_a.ide.lsp.util.runSafely
import java.io.OutputStream
import java.nio.charset.Charset

/**
 * Writes the server's STDOUT text, as bytes in [charset], into [writer], the pipe LSP4J reads.
 */
class ServerOutputStreamProcessListener(private val writer: OutputStream, private val charset: Charset) : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // STDERR and system text are not written, so only the server's protocol output reaches the
        // JSON-RPC reader.
        if (outputType == ProcessOutputType.STDOUT) {
            writer.runSafely {
                // The charset must match the one the handler decoded with, or multi-byte
                // characters reach LSP4J altered.
                write(event.text.toByteArray(charset))
                // Flushing after each chunk hands the bytes to the reader at once instead of
                // holding them in a buffer.
                flush()
            }
        }
    }
}
