package dev.j_a.ide.lsp.api

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The client side of a server's connection, called by LSP4J for the server's requests and
 * notifications.
 */
open class IdeLanguageClient(val project: Project, val descriptor: LanguageServerDescriptor<*>) : LanguageClient {
    /**
     * Shown as a notification of the descriptor's message group, unless its window user interface
     * support suppresses the message.
     */
    override fun showMessage(messageParams: MessageParams) {
        val windowSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        if (windowSupport.getMessageType(messageParams) == MessageDisplayType.Suppressed) {
            return
        }
        val type = when (messageParams.type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }
        windowSupport.getMessageGroup(LanguageServerMessageGroupType.ShowMessage)
            .createNotification(descriptor.serverSupport.displayName, messageParams.message, type)
            .notify(project)
    }

    /** Shown as a message; no action is chosen. */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
        showMessage(requestParams)
        return CompletableFuture.completedFuture(null)
    }

    /** The client keeps no settings for servers: each item asked for is null. */
    override fun configuration(configurationParams: ConfigurationParams): CompletableFuture<List<Any?>> =
        CompletableFuture.completedFuture(configurationParams.items.map { null })

    override fun logMessage(message: MessageParams) {
        lspClientLogger.info("${descriptor.serverSupport.displayName} ${message.type}: ${message.message}")
    }

    override fun telemetryEvent(`object`: Any?) {
        lspClientLogger.debug("${descriptor.serverSupport.displayName} telemetry: $`object`")
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        lspClientLogger.debug("${descriptor.serverSupport.displayName} diagnostics of ${diagnostics.uri}: ${diagnostics.diagnostics.size}")
    }
}
