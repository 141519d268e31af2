package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A client capability a caller can ask about; [isDeclared] tells whether client capabilities
 * declare it.
 */
class ClientFeature(val name: String, private val isDeclared: (ClientCapabilities) -> Boolean) {
    /**
     * The private lambda shares this method's name, so it is called through invoke.
     */
    fun isDeclared(capabilities: ClientCapabilities): Boolean = isDeclared.invoke(capabilities)
}

/**
 * Lets callers write `feature in capabilities`.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isDeclared(this)
