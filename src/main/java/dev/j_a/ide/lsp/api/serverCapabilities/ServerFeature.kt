package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.ServerCapabilities

/**
 * A server feature, available when the server's capabilities declare it.
 */
open class ServerFeature(val name: String, private val isDeclared: (ServerCapabilities) -> Boolean) {
    /**
     * file and languageId are not used here; subclasses can use them to narrow availability.
     */
    open fun isAvailable(store: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): Boolean =
        isDeclared(store.capabilities)
}

/**
 * A server feature with a value read from the server's capabilities; available when it has one.
 */
open class ServerFeatureWithValue<T : Any>(name: String, private val value: (ServerCapabilities) -> T?) :
    ServerFeature(name, { value(it) != null }) {
    // Availability calls the same function, so a feature is available exactly when this is
    // non-null.
    open fun getValue(store: ServerCapabilitiesStore, file: VirtualFile?, languageId: String?): T? = value(store.capabilities)
}

object ServerFeatures {
    /**
     * A provider with no command list gives an empty list, not null, so the feature still counts
     * as available.
     */
    object Workspace {
        /** The names of the commands the server executes; null when it does not take workspace/executeCommand. */
        @JvmField
        val executeCommandSupportedNames = ServerFeatureWithValue("workspace/executeCommand") { capabilities ->
            capabilities.executeCommandProvider?.let { it.commands.orEmpty() }
        }
    }
}
