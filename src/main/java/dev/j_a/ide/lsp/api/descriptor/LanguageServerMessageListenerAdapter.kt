/*
 * Wraps an LSP4J MessageConsumer so each JSON-RPC message is logged at debug level and published
 * on the project message bus, then forwarded to the wrapped consumer. The direction sent with each
 * message is derived from the type of the wrapped consumer. Tracing and validation wrappers are
 * unwrapped by reading their private fields through reflection.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.util.ReflectionUtil
import dev.j_a.ide.lsp.api.lspClientLogger
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.TracingMessageConsumer
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.jsonrpc.validation.ReflectiveMessageValidator

class LanguageServerMessageListenerAdapter(
        private val project: Project,
        private val descriptor: LanguageServerDescriptor<*>,
        private val delegate: MessageConsumer
) : MessageConsumer {
    /**
     * Lazy, so the message bus publisher is looked up only when the first message is published,
     * never for a project that was already disposed.
     */
    private val publisher: LanguageServerMessageListener by lazy {
        project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
    }

    override fun consume(message: Message) {
        // The finally block forwards the message even after the early return for a disposed
        // project or an error for an unknown message type.
        try {
            if (project.isDisposed) {
                return
            }

            if (lspClientLogger.isDebugEnabled) {
                val direction = when (message) {
                    is RequestMessage -> "->"
                    is ResponseMessage -> "<-"
                    is NotificationMessage -> ""
                    else -> error("Unexpected message type ${message.javaClass.simpleName}")
                }
                // A notification has an empty direction, so " message" becomes "message" after
                // trim.
                lspClientLogger.debug("$direction $message".trim())
            }

            // Computed for each message; the delegate never changes, so every message gets the
            // same answer.
            val messageDirection = messageDirection(delegate)
            when (message) {
                is RequestMessage -> publisher.request(descriptor, message, messageDirection)
                is ResponseMessage -> publisher.response(descriptor, message, messageDirection)
                is NotificationMessage -> publisher.notification(descriptor, message, messageDirection)
                else -> error("Unexpected message type ${message.javaClass.simpleName}")
            }
        }
        finally {
            delegate.consume(message)
        }
    }

    /**
     * A RemoteEndpoint receives messages read from the server, so it maps to ServerToClient; a
     * StreamMessageConsumer writes to the server stream, so it maps to ClientToServer.
     */
    private fun messageDirection(messageConsumer: MessageConsumer): LanguageServerMessageListener.MessageDirection {
        when (messageConsumer) {
            is RemoteEndpoint -> return LanguageServerMessageListener.MessageDirection.ServerToClient
            is StreamMessageConsumer -> return LanguageServerMessageListener.MessageDirection.ClientToServer
            is TracingMessageConsumer -> {
                // For example, a tracing consumer wrapping a RemoteEndpoint resolves to
                // ServerToClient by recursing into its messageConsumer field.
                ReflectionUtil.getField(TracingMessageConsumer::class.java, messageConsumer, MessageConsumer::class.java, "messageConsumer")?.let { return messageDirection(it) }
            }
            is ReflectiveMessageValidator -> {
                ReflectionUtil.getField(ReflectiveMessageValidator::class.java, messageConsumer, MessageConsumer::class.java, "delegate")?.let { return messageDirection(it) }
            }
        }
        // Reached when a reflected field is null or the consumer is of any other type.
        return LanguageServerMessageListener.MessageDirection.UnknownDirection
    }
}
