package dev.j_a.ide.lsp.api.descriptor.customization

/**
 * Override to send command names the server did not list in its executeCommandProvider.
 */
open class ClientCommandExecutionSupport {
    /** By default a command the server did not list is not sent. */
    open fun isUnsupportedCommandRejected(command: String): Boolean = true
}
