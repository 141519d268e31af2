package dev.j_a.ide.lsp.api.features.semanticToken

import com.intellij.openapi.editor.colors.TextAttributesKey
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenType

/**
 * The semantic token types and modifiers the client asks for, and the colours it gives them.
 */
interface SemanticHighlightingClientSupport {
    /**
     * The sets the client declares; tokens outside them are not asked for.
     */
    val supportedTokenTypes: Set<SemanticTokenType>
    val supportedTokenModifiers: Set<SemanticTokenModifier>

    /**
     * Null means no text attributes for this type and modifier combination.
     */
    fun findTextAttributesWithModifiers(token: SemanticTokenType, modifiers: Set<SemanticTokenModifier>): TextAttributesKey?
}
