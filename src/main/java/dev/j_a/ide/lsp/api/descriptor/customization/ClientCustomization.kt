/*
 * Groups a descriptor's customizations. A descriptor overrides clientCustomization, and a subclass
 * of this class overrides one property while the others keep their defaults.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

/**
 * The customizations of a server's descriptor.
 */
open class ClientCustomization {
    open val wordSelectionSupport: ClientWordSelectionSupport = ClientWordSelectionSupport()
    open val commandExecutionSupport: ClientCommandExecutionSupport = ClientCommandExecutionSupport()
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport.Default
}
