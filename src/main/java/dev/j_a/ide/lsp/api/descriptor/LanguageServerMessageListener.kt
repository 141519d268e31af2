/*
 * Defines the project message bus topic that carries every JSON-RPC request, response and
 * notification exchanged with a server. Each callback names the server's descriptor and the
 * direction of the message. All methods default to doing nothing, so a subscriber overrides only
 * the kinds of message it cares about.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * Project-level listener of the JSON-RPC traffic between the client and its servers.
 */
interface LanguageServerMessageListener {
    fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection) = Unit

    fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection) = Unit

    fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection) = Unit

    enum class MessageDirection {
        ClientToServer,
        ServerToClient,
        UnknownDirection,
    }

    companion object {
        /**
         * Subscribe through the project's message bus, as Main.kt does to count messages.
         */
        @JvmField
        val TOPIC = Topic("LSP messages", LanguageServerMessageListener::class.java)
    }
}
