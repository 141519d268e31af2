package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/**
 * A [Launcher] that can release what it started: streams, executor and server process.
 */
interface ShutdownAwareLauncher<out T> : Launcher<@UnsafeVariance T> {
    fun shutdown()
}
