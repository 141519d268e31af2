/*
 * Names LSP semantic token types and modifiers as data classes. Registry objects collect them in
 * declaration order. Each @JvmField constant calls register during object initialization.
 * registeredTypes and registeredModifiers therefore return the 20 types and 6 modifiers in the
 * order they are declared here.
 */
package dev.j_a.ide.lsp.api.semanticTokens

/** An LSP semantic token type, by its LSP name. */
data class SemanticTokenType(val name: String)

/** An LSP semantic token modifier, by its LSP name. */
data class SemanticTokenModifier(val name: String)

/** Keeps the constants of an object in the order they are registered. */
abstract class SemanticTokenRegistry<T>(private val create: (String) -> T) {
    /**
     * Initialized in the base constructor, so it exists before the subclass's field initializers
     * call register.
     */
    private val registered = LinkedHashSet<T>()

    /**
     * Data class equality means registering a name twice keeps one entry in the set but returns a
     * new equal instance.
     */
    protected fun register(name: String): T = create(name).also { registered += it }

    /**
     * Returns a copy, so callers cannot add to the registry.
     */
    protected fun registered(): Set<T> = registered.toSet()
}

/**
 * Moving or adding a constant changes the order of registeredTypes().
 */
object SemanticTokenTypes : SemanticTokenRegistry<SemanticTokenType>(::SemanticTokenType) {
    @JvmField val Class = register("class")
    @JvmField val Comment = register("comment")
    @JvmField val Decorator = register("decorator")
    @JvmField val Enum = register("enum")
    @JvmField val EnumMember = register("enumMember")
    @JvmField val Event = register("event")
    @JvmField val Function = register("function")
    @JvmField val Interface = register("interface")
    @JvmField val Keyword = register("keyword")
    @JvmField val Label = register("label")
    @JvmField val Macro = register("macro")
    @JvmField val Method = register("method")
    @JvmField val Number = register("number")
    @JvmField val Operator = register("operator")
    @JvmField val Parameter = register("parameter")
    @JvmField val Property = register("property")
    @JvmField val String = register("string")
    @JvmField val Type = register("type")
    @JvmField val TypeParameter = register("typeParameter")
    @JvmField val Variable = register("variable")

    @JvmStatic
    fun registeredTypes(): Set<SemanticTokenType> = registered()
}

/**
 * Moving or adding a constant changes the order of registeredModifiers().
 */
object SemanticTokenModifiers : SemanticTokenRegistry<SemanticTokenModifier>(::SemanticTokenModifier) {
    @JvmField val Declaration = register("declaration")
    @JvmField val Definition = register("definition")
    @JvmField val DefaultLibrary = register("defaultLibrary")
    @JvmField val Modification = register("modification")
    @JvmField val Readonly = register("readonly")
    @JvmField val Static = register("static")

    @JvmStatic
    fun registeredModifiers(): Set<SemanticTokenModifier> = registered()
}
