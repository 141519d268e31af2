package dev.j_a.ide.lsp.util

import dev.j_a.ide.lsp.api.lspClientLogger

/**
 * Runs [block] on this value; an exception is logged and swallowed, so that one failing step
 * does not skip the steps after it.
 */
inline fun <T> T.runSafely(block: T.() -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        lspClientLogger.warn("Failed on $this", e)
    }
}
