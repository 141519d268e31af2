/*
 * Shared logger with one fixed category for LSP client messages.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger

val lspClientLogger: Logger = Logger.getInstance("#dev.j_a.lsp.client")
