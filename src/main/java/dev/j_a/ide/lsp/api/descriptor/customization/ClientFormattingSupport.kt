/*
 * Hook for adjusting LSP formatting options; Default leaves them unchanged.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import org.eclipse.lsp4j.FormattingOptions

open class ClientFormattingSupport {

  open fun customize(options: FormattingOptions) {}

  object Default : ClientFormattingSupport()
}
