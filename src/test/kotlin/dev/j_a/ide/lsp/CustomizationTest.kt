/*
 * Tests client customizations with no running server: semantic token types and modifiers mapped to
 * editor colours, code lenses turned into block or end-of-line inlays, name and range lookup in
 * PSI or document text, formatting options, and equality of supports by id. A recording sink, a
 * configuration proxy that throws and a small hand-built PSI tree take the place of the editor, so
 * each test checks returned values and clicks directly. JUnit 5 makes a new instance for each test
 * method, so clicked starts empty in every test.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.hints.BlockConstraints
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as Colors
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCodeLensSupport.BlockCodeLensSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCodeLensSupport.CodeLensItem
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCodeLensSupport.EndOfLineInlineCodeLensSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientFormattingSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientLanguageSyntaxSupport
import dev.j_a.ide.lsp.api.descriptor.customization.DefaultSemanticHighlightingSupport
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.DefaultLibrary
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.Declaration
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.Definition
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.Modification
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.Readonly
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers.Static
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenType
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes as Types
import dev.j_a.ide.lsp.example.YamlLanguageServerSupport
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.FormattingOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import java.lang.reflect.Proxy

class CustomizationTest {
    @Test
    fun `semantic tokens map to colours by declaration and modifiers`() {
        val support = DefaultSemanticHighlightingSupport()
        // The vararg modifiers become a set, so their order and any repeats do not matter.
        fun key(type: SemanticTokenType, vararg modifiers: SemanticTokenModifier) = support.findTextAttributesWithModifiers(type, modifiers.toSet())
        // Declaration or Definition gives a type its declaration colour; the same type with no
        // modifier, as the next line expects, is coloured as a reference.
        assertEquals(Colors.CLASS_NAME, key(Types.Class, Declaration))
        assertEquals(Colors.CLASS_REFERENCE, key(Types.Class))
        assertEquals(Colors.INTERFACE_NAME, key(Types.Interface, Definition))
        assertEquals(Colors.CLASS_REFERENCE, key(Types.Interface))
        // Static outranks a plain declaration, and DefaultLibrary with Definition counts as static
        // too. Static alone, as expected three lines down, still gives a call colour.
        assertEquals(Colors.STATIC_METHOD, key(Types.Function, Declaration, Static))
        assertEquals(Colors.STATIC_METHOD, key(Types.Method, Definition, DefaultLibrary))
        assertEquals(Colors.FUNCTION_DECLARATION, key(Types.Method, Declaration))
        assertEquals(Colors.FUNCTION_CALL, key(Types.Function, Static))
        assertEquals(Colors.STATIC_FIELD, key(Types.Property, Declaration, Static))
        assertEquals(Colors.INSTANCE_FIELD, key(Types.Property, Definition))
        // With both Readonly and Modification, Readonly wins and gives CONSTANT. Modification
        // alone gives the reassigned colour: that of a parameter for properties, and that of a
        // local for variables.
        assertEquals(Colors.CONSTANT, key(Types.Property, Readonly, Modification))
        assertEquals(Colors.REASSIGNED_PARAMETER, key(Types.Property, Modification))
        assertEquals(Colors.INSTANCE_FIELD, key(Types.Property))
        assertEquals(Colors.CONSTANT, key(Types.Variable, Readonly))
        assertEquals(Colors.REASSIGNED_LOCAL_VARIABLE, key(Types.Variable, Modification))
        assertEquals(Colors.GLOBAL_VARIABLE, key(Types.Variable, Declaration))
        assertEquals(Colors.STATIC_FIELD, key(Types.EnumMember))
        assertEquals(Colors.DOC_COMMENT, key(Types.Comment))
        // A type outside the known set maps to null, not to a fallback colour.
        assertNull(key(SemanticTokenType("unknown")))
        assertTrue(Types.EnumMember in support.supportedTokenTypes && DefaultLibrary in support.supportedTokenModifiers)
    }

    /**
     * Stores inline hints by offset and block hints by logical line in one list, in call order, so
     * a test reads back each number with its presentation's text.
     */
    private class RecordingSink : InlayHintsSink {
        val inlays = mutableListOf<Pair<Int, InlayPresentation>>()
        override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
            inlays += offset to presentation
        }

        override fun addBlockElement(logicalLine: Int, showAbove: Boolean, presentation: InlayPresentation, constraints: BlockConstraints?) {
            inlays += logicalLine to presentation
        }
    }

    private val clicked = mutableListOf<String?>()
    /**
     * A dynamic proxy whose every method throws IllegalStateException, so a test fails if the code
     * under test calls the configuration at all.
     */
    private val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LanguageServerConfiguration::class.java)) { _, _, _ ->
        error("not used")
    } as LanguageServerConfiguration<*>

    /**
     * Builds a lens over start..start + 3 at the given line, column 0. A null title leaves the
     * lens without a command. The lens's callback appends its title to clicked.
     */
    private fun lens(title: String?, start: Int, line: Int) =
        CodeLensItem(CodeLens().apply { command = title?.let { Command(it, "run") } }, TextRange(start, start + 3), LogicalPosition(line, 0)) { clicked += title }

    @Test
    fun `block code lenses are grouped per line in offset order and clicks run their callback`() {
        val sink = RecordingSink()
        // Returns no presentation for a lens that has no command, so such a lens makes no inlay.
        val support = object : BlockCodeLensSupport() {
            override fun createPresentation(factory: PresentationFactory, configuration: LanguageServerConfiguration<*>, item: CodeLensItem) =
                if (item.codeLens.command == null) null else super.createPresentation(factory, configuration, item)
        }
        support.addCodeLensInlays(sink, PresentationFactory(), configuration, listOf(lens("b", 5, 0), lens(null, 20, 3), lens("c", 10, 2), lens("a", 1, 0)))
        assertEquals(listOf(0 to "a b", 2 to "c"), sink.inlays.map { (line, presentation) -> line to presentation.toString() })
        // PresentationFactory here makes each character one unit wide, so x = 2 lands on the third
        // character, b, and only b's callback runs.
        sink.inlays[0].second.mouseClicked(null, Point(2, 0))
        assertEquals(listOf<String?>("b"), clicked)
    }

    @Test
    fun `end of line code lenses stand at each range's end`() {
        val sink = RecordingSink()
        EndOfLineInlineCodeLensSupport().addCodeLensInlays(sink, PresentationFactory(), configuration, listOf(lens("a", 0, 0), lens("b", 6, 0)))
        // The ranges are 0..3 and 6..9, so the inlays sit at their end offsets, 3 and 9.
        assertEquals(listOf(3 to "a", 9 to "b"), sink.inlays.map { (offset, presentation) -> offset to presentation.toString() })
        sink.inlays[1].second.mouseClicked(null, Point(0, 0))
        assertEquals(listOf<String?>("b"), clicked)
    }

    /** A small PSI tree: a node's text is its children's, its offset follows its siblings. */
    private open class Node(vararg val kids: Node, private val leafText: String = "", private val rootStart: Int = 0) : PsiElement {
        /**
         * Set by the parent's init; it stays null on a root.
         */
        override var parent: Node? = null
        override val text: String get() = if (kids.isEmpty()) leafText else kids.joinToString("") { it.text }
        /**
         * The absolute start is the parent's start plus the lengths of the siblings before this
         * node, matched by identity; a root starts at rootStart. In the syntax test, bar starts at
         * 0 + 7 + 1 = 8.
         */
        private val start: Int get() = parent?.let { p -> p.start + p.kids.takeWhile { it !== this }.sumOf { it.text.length } } ?: rootStart
        override val textRange get() = TextRange(start, start + text.length)
        override val firstChild get() = kids.firstOrNull()
        /**
         * Walks up the parents to the first node that is a PsiFile.
         */
        override val containingFile: PsiFile? get() = this as? PsiFile ?: parent?.containingFile
        /**
         * The offset is taken relative to this node and made absolute, so findElementAt(7) on a
         * file that starts at 100 looks for the leaf that holds 107.
         */
        override fun findElementAt(offset: Int) = leafAt(start + offset)
        /**
         * A leaf matches its half-open range start until start + length. An inner node returns the
         * first child leaf that matches, and null when no leaf holds the offset.
         */
        private fun leafAt(offset: Int): Node? =
            if (kids.isEmpty()) takeIf { offset >= start && offset < start + text.length } else kids.firstNotNullOfOrNull { it.leafAt(offset) }

        /**
         * Children are built before their parent, so the link back to the parent can only be set
         * here.
         */
        init {
            kids.forEach { it.parent = this }
        }
    }

    private class Leaf(text: String) : Node(leafText = text)
    private class Named(override val name: String, vararg kids: Node) : Node(*kids), PsiNameIdentifierOwner {
        /**
         * The last child serves as the name; for the declaration in the syntax test that is the
         * foo leaf at 4..7.
         */
        override val nameIdentifier get() = kids.last()
    }

    private class File(vararg kids: Node, rootStart: Int = 0) : Node(*kids, rootStart = rootStart), PsiFile {
        override val name = "file"
    }

    private fun document(text: String) = object : Document {
        override val charsSequence = text
    }

    @Test
    fun `syntax support finds names, ranges and definitions in PSI or words`() {
        // The tree below spells "fun foo bar": the declaration covers 0..7 with its name foo at
        // 4..7, a space covers 7..8 and bar covers 8..11.
        val syntax = ClientLanguageSyntaxSupport(ClientCustomization())
        val identifier = Leaf("foo")
        val declaration = Named("foo", Leaf("fun "), identifier)
        val file = File(declaration, Leaf(" "), Leaf("bar"))
        // Offset 1 falls in "fun ", inside the declaration, so the name is the declaration's, foo.
        // Offset 9 falls in bar, which has no named owner, so the leaf's own text is expected.
        assertEquals("foo", syntax.findElementName(file, 1, null))
        assertEquals("bar", syntax.findElementName(file, 9, null))
        // With a file, the range is that of the owner's name identifier, 4..7. Without a file, the
        // next line expects the word around offset 9 in the document text, 8..11.
        assertEquals(TextRange(4, 7), syntax.findIdentifierRange(document(file.text), 1, file))
        assertEquals(TextRange(8, 11), syntax.findIdentifierRange(document(file.text), 9, null))
        assertEquals(TextRange(8, 11), syntax.findElementRange(file, 9))
        // The named owner and its name identifier both count as definitions; the file and a plain
        // leaf do not.
        assertTrue(syntax.isDefinition(declaration) && syntax.isDefinition(identifier))
        assertFalse(syntax.isDefinition(file) || syntax.isDefinition(file.kids[2]))

        // A single leaf, "hello world", that starts at 100. The document in the next line reads
        // "hallo world", so the two expected results show which text each lookup used.
        val plain = File(Leaf("hello world"), rootStart = 100)
        assertEquals("hallo", syntax.findElementName(plain, 1, document("hallo world")))
        assertEquals("hello", syntax.findElementName(plain, 1, null))
        // Offset 7 lies in "world", at 6..11 within the file. findElementRange adds the file's
        // start, 100, which gives 106..111, while findRelativeElementRange keeps the range
        // relative to the file.
        assertEquals(TextRange(106, 111), syntax.findElementRange(plain, 7))
        assertEquals(TextRange(6, 11), syntax.findRelativeElementRange(plain, 7))
    }

    @Test
    fun `formatting options are left alone by default and adjusted by a subclass`() {
        val options = FormattingOptions(4, true)
        // The default customization leaves the options alone, so tabSize stays 4.
        ClientFormattingSupport.Default.customize(options)
        assertEquals(4, options.tabSize)
        val support: ClientFormattingSupport = object : ClientFormattingSupport() {
            override fun customize(options: FormattingOptions) {
                options.tabSize = 2
            }
        }
        support.customize(options)
        assertEquals(2, options.tabSize)
    }

    @Test
    fun `supports are equal by id`() {
        // Two different classes with the same id, "yaml", are equal and hash alike, while a
        // different id makes them unequal.
        assertEquals(YamlLanguageServerSupport(), ScriptSupport("yaml"))
        assertEquals(YamlLanguageServerSupport().hashCode(), ScriptSupport("yaml").hashCode())
        assertNotEquals(YamlLanguageServerSupport(), ScriptSupport("json"))
    }
}
