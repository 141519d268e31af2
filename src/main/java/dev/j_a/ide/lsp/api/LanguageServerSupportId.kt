/*
 * Wraps a support's id in an inline value class that prints as the bare id string.
 */
package dev.j_a.ide.lsp.api

@JvmInline
value class LanguageServerSupportId(val id: String) {
    override fun toString(): String = id

    companion object {
        @JvmStatic
        fun of(id: String): LanguageServerSupportId = LanguageServerSupportId(id)
    }
}
