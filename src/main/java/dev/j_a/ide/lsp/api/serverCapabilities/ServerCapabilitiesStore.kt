package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/**
 * The capabilities a server declared in its InitializeResult; empty until it answered.
 */
class ServerCapabilitiesStore(val capabilities: ServerCapabilities = ServerCapabilities())
