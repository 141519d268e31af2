/*
 * Maps each semantic token type and modifier set from a language server to an IntelliJ
 * TextAttributesKey that decides how the token is colored. Class, interface, function, method,
 * property and variable tokens are resolved case by case from their modifiers. Every other type is
 * looked up in a fixed fallback map, and a type missing from that map gives null. The supported
 * types and modifiers are the registered sets, read fresh on each access, and the class is open so
 * subclasses can override any of these members.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

import dev.j_a.ide.lsp.api.features.semanticToken.SemanticHighlightingClientSupport
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenType
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes

open class DefaultSemanticHighlightingSupport : SemanticHighlightingClientSupport {

    /**
     *  Fallback for token types, where no TextAttributesKey can be found with the modifiers
     *  used by this token.
     */
    private val defaultTextAttributes = mapOf(
        SemanticTokenTypes.Comment to DefaultLanguageHighlighterColors.DOC_COMMENT,
        SemanticTokenTypes.Decorator to DefaultLanguageHighlighterColors.METADATA,
        SemanticTokenTypes.Enum to DefaultLanguageHighlighterColors.CLASS_NAME,
        SemanticTokenTypes.EnumMember to DefaultLanguageHighlighterColors.STATIC_FIELD,
        SemanticTokenTypes.Event to DefaultLanguageHighlighterColors.PREDEFINED_SYMBOL,
        SemanticTokenTypes.Keyword to DefaultLanguageHighlighterColors.KEYWORD,
        SemanticTokenTypes.Macro to DefaultLanguageHighlighterColors.METADATA,
        SemanticTokenTypes.Number to DefaultLanguageHighlighterColors.NUMBER,
        SemanticTokenTypes.Operator to DefaultLanguageHighlighterColors.OPERATION_SIGN,
        SemanticTokenTypes.Parameter to DefaultLanguageHighlighterColors.PARAMETER,
        SemanticTokenTypes.Property to DefaultLanguageHighlighterColors.INSTANCE_FIELD,
        SemanticTokenTypes.String to DefaultLanguageHighlighterColors.STRING,
        SemanticTokenTypes.Type to DefaultLanguageHighlighterColors.CLASS_NAME,
        SemanticTokenTypes.TypeParameter to DefaultLanguageHighlighterColors.PARAMETER,
        SemanticTokenTypes.Variable to DefaultLanguageHighlighterColors.GLOBAL_VARIABLE,
        SemanticTokenTypes.Label to DefaultLanguageHighlighterColors.LABEL
    )

    /**
     * The getter calls registeredModifiers() on every read instead of caching the set once.
     */
    override val supportedTokenModifiers: Set<SemanticTokenModifier>
        get() = SemanticTokenModifiers.registeredModifiers()

    override val supportedTokenTypes: Set<SemanticTokenType>
        get() = SemanticTokenTypes.registeredTypes()

    /**
     * This functions gets used to determine the style of a token using [SemanticTokenType]s and
     * [SemanticTokenModifier]s the language server returns for each token.
     *
     * If a TextAttributesKey cannot be found, null might be returned.
     *
     * @param token A [SemanticTokenType]. Likely based on supportedTokenTypes.
     * @param modifiers A set of [SemanticTokenModifier]s. Likely based on supportedTokenModifiers.
     */
    override fun findTextAttributesWithModifiers(
        token: SemanticTokenType,
        modifiers: Set<SemanticTokenModifier>
    ): TextAttributesKey? {
        // Branches match by equality against the SemanticTokenTypes constants, and Function and
        // Method share one branch.
        return when (token) {
            SemanticTokenTypes.Class -> {
                // Either Declaration or Definition marks the declaring site: {declaration} gives
                // CLASS_NAME, while {} or {readonly} gives CLASS_REFERENCE.
                if (modifiers.contains(SemanticTokenModifiers.Declaration) ||
                    modifiers.contains(SemanticTokenModifiers.Definition)
                ) {
                    DefaultLanguageHighlighterColors.CLASS_NAME
                } else {
                    DefaultLanguageHighlighterColors.CLASS_REFERENCE
                }
            }
            // Only interface declarations get their own key; references to interfaces reuse
            // CLASS_REFERENCE, the same as class references.
            SemanticTokenTypes.Interface -> {
                if (modifiers.contains(SemanticTokenModifiers.Declaration) ||
                    modifiers.contains(SemanticTokenModifiers.Definition)
                ) {
                    DefaultLanguageHighlighterColors.INTERFACE_NAME
                } else {
                    DefaultLanguageHighlighterColors.CLASS_REFERENCE
                }
            }
            SemanticTokenTypes.Function, SemanticTokenTypes.Method -> {
                if (modifiers.contains(SemanticTokenModifiers.Declaration) ||
                    modifiers.contains(SemanticTokenModifiers.Definition)
                ) {
                    // Static is tested before DefaultLibrary, though both give STATIC_METHOD. For
                    // example, {definition, defaultLibrary} gives STATIC_METHOD, and {declaration}
                    // alone gives FUNCTION_DECLARATION.
                    if (modifiers.contains(SemanticTokenModifiers.Static)) {
                        DefaultLanguageHighlighterColors.STATIC_METHOD
                    } else if (modifiers.contains(SemanticTokenModifiers.DefaultLibrary)) {
                        DefaultLanguageHighlighterColors.STATIC_METHOD
                    } else {
                        DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
                    }
                } else {
                    // Any use without Declaration or Definition is a call, whatever other
                    // modifiers are set, so {static} alone gives FUNCTION_CALL.
                    DefaultLanguageHighlighterColors.FUNCTION_CALL
                }
            }
            SemanticTokenTypes.Property -> {
                if (modifiers.contains(SemanticTokenModifiers.Declaration) ||
                    modifiers.contains(SemanticTokenModifiers.Definition)
                ) {
                    // Static is only checked on declarations, so a static property that is merely
                    // read falls to the usage branch below.
                    if (modifiers.contains(SemanticTokenModifiers.Static)) {
                        DefaultLanguageHighlighterColors.STATIC_FIELD
                    } else {
                        DefaultLanguageHighlighterColors.INSTANCE_FIELD
                    }
                } else {
                    // There are separate TextAttributeKeys for Property and Field. We use the
                    // Field variations here.
                    if (modifiers.contains(SemanticTokenModifiers.Readonly)) {
                        // Readonly is tested first, so {readonly, modification} gives CONSTANT,
                        // and {modification} alone gives REASSIGNED_PARAMETER.
                        DefaultLanguageHighlighterColors.CONSTANT
                    } else if (modifiers.contains(SemanticTokenModifiers.Modification)) {
                        DefaultLanguageHighlighterColors.REASSIGNED_PARAMETER
                    } else {
                        DefaultLanguageHighlighterColors.INSTANCE_FIELD
                    }
                }
            }
            SemanticTokenTypes.Variable -> {
                // Variables ignore Declaration and Definition and use the same
                // Readonly-before-Modification order. A plain variable gives GLOBAL_VARIABLE, the
                // same as its fallback entry.
                if (modifiers.contains(SemanticTokenModifiers.Readonly)) {
                    DefaultLanguageHighlighterColors.CONSTANT
                } else if (modifiers.contains(SemanticTokenModifiers.Modification)) {
                    DefaultLanguageHighlighterColors.REASSIGNED_LOCAL_VARIABLE
                } else {
                    DefaultLanguageHighlighterColors.GLOBAL_VARIABLE
                }
            }
            else -> {
                // A Map lookup returns null when the token type has no entry.
                defaultTextAttributes[token]
            }
        }
    }
}
