/*
 * Expands an offset to its surrounding word by scanning backward and forward over word characters.
 * Subclasses change what counts as a word character through isWordPart.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Finds the word at an offset: letters, digits and '_' on both sides of it.
 */
open class ClientWordSelectionSupport {
    /**
     * The PsiFile is ignored by default; overrides may use it.
     */
    open fun expandToWord(document: Document, offset: Int, file: PsiFile?): TextRange? =
        findWordRangeAtOffset(document.charsSequence, offset)

    open fun findWordRangeAtOffset(text: CharSequence, offset: Int): TextRange? {
        // An offset equal to text.length is allowed; it means the end of the text.
        if (offset < 0 || offset > text.length) {
            return null
        }
        var start = offset
        // The scan moves back while the character before start is part of a word. For "foo bar" at
        // offset 3, start goes to 0.
        while (start > 0 && isWordPart(text[start - 1])) start--
        var end = offset
        // end stops at the first non-word character. In the same example, text[3] is a space, so
        // end stays 3 and the result is 0..3 ("foo"). An offset between two spaces gives null.
        while (end < text.length && isWordPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }

    /**
     * Unicode letters and digits count, so words in any script are selected.
     */
    protected open fun isWordPart(char: Char): Boolean = char.isLetterOrDigit() || char == '_'
}
