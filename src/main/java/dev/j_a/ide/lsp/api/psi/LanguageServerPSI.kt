package dev.j_a.ide.lsp.api.psi

import com.intellij.psi.PsiElement

object LanguageServerPSI {
    /**
     * True when the element's file is one leaf over its whole text, as with plain text or a
     * language that has no parser.
     */
    @JvmStatic
    fun isSingleElementFile(element: PsiElement): Boolean {
        // A file with no children gives false.
        val file = element.containingFile ?: return false
        val child = file.firstChild ?: return false
        // True only for a childless first child spanning the whole file; a file of two leaves
        // gives false.
        return child.firstChild == null && child.textRange == file.textRange
    }
}
