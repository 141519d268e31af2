package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI

/**
 * Language-specific support for extracting syntax elements, such as symbol name or identifier
 * range.
 */
open class ClientLanguageSyntaxSupport(val clientCustomization: ClientCustomization) {

  /**
   * Renaming through PSI is off unless a subclass enables it.
   */
  open fun isPsiElementRenameEnabled(element: PsiElement): Boolean = false

  /**
   * Finds the best possible name for the element at [offsetInElement].
   *
   * The name identifier's definition name is preferred, then the definition name of the element
   * at the offset. If none of these are found, the word under the cursor is used.
   */
  open fun findElementName(file: PsiFile, offsetInElement: Int, document: Document?): String {
    // PSI and document text are read here, so read access is required.
    ThreadingAssertions.assertReadAccess()
    val identifier = findNameIdentifierElement(file, offsetInElement)
    if (identifier != null) {
      return findElementDefinitionName(identifier)
    }

    // Single-element files have no meaningful leaf structure, so the fallback goes straight to
    // word selection.
    if (!LanguageServerPSI.isSingleElementFile(file)) {
      val element = findElementAt(file, offsetInElement)
      if (element != null) {
        return findElementDefinitionName(element)
      }
    }

    // The document is preferred over file.text because it may hold unsaved changes.
    if (document != null) {
      val wordRange =
          clientCustomization.wordSelectionSupport.expandToWord(document, offsetInElement, file)

      if (wordRange != null) {
        return wordRange.subSequence(document.charsSequence).toString()
      }
    }

    val wordRange =
        clientCustomization.wordSelectionSupport.findWordRangeAtOffset(file.text, offsetInElement)
    // Returns an empty string, never null, when no word is found at the offset.
    return wordRange?.subSequence(file.text)?.toString() ?: ""
  }

  open fun findElementAt(element: PsiElement, offset: Int): PsiElement? {
    return element.findElementAt(offset)
  }

  /**
   * Falls back to the raw element text when the element has no name.
   */
  open fun findElementDefinitionName(psiElement: PsiElement): String =
      (psiElement as? PsiNameIdentifierOwner)?.name
          ?: (psiElement as? PsiNamedElement)?.name ?: psiElement.text

  /** Display name of the element's type, or null if there is none. */
  open fun elementTypeDisplayName(psiElement: PsiElement): String? {
    return null
  }

  /** Finds the name identifier at the start of [textRange], without resolving references. */
  open fun findNameIdentifierElement(psiFile: PsiFile, textRange: TextRange): PsiElement? {
    return findNameIdentifierElement(psiFile, textRange.startOffset)
  }

  /**
   * Finds the name identifier of the element at [offset] or of its parent, without resolving
   * references. Returns null for single-element files.
   */
  open fun findNameIdentifierElement(psiFile: PsiFile, offset: Int): PsiElement? {
    if (LanguageServerPSI.isSingleElementFile(psiFile)) {
      return null
    }

    // Checks the leaf and one parent level only; deeper owners are not found.
    val element = psiFile.findElementAt(offset) ?: return null
    return if (element is PsiNameIdentifierOwner) {
      element.nameIdentifier
    } else {
      (element.parent as? PsiNameIdentifierOwner)?.nameIdentifier
    }
  }

  /** Finds the range of the word or leaf element at [offsetInElement]. */
  open fun findElementRange(element: PsiElement, offsetInElement: Int): TextRange? {
    ThreadingAssertions.assertReadAccess()
    // For single-element files the word range is computed on the element text and shifted back to
    // file offsets, e.g. word 3..7 in an element starting at 100 gives 103..107.
    return if (LanguageServerPSI.isSingleElementFile(element)) {
      val wordRange =
          clientCustomization.wordSelectionSupport.findWordRangeAtOffset(element.text, offsetInElement)
      wordRange?.shiftRight(element.textRange.startOffset)
    } else {
      element.findElementAt(offsetInElement)?.textRange
    }
  }

  /** Same as [findElementRange], but relative to [element]'s start. */
  open fun findRelativeElementRange(element: PsiElement, offsetInElement: Int): TextRange? {
    ThreadingAssertions.assertReadAccess()
    // Inverse of that shift, giving a range relative to the element start.
    return findElementRange(element, offsetInElement)?.shiftLeft(element.textRange.startOffset)
  }

  open fun findIdentifierRange(document: Document, offset: Int, file: PsiFile?): TextRange? {
    if (file != null) {
      val identifier = findNameIdentifierElement(file, offset)
      if (identifier != null) {
        return identifier.textRange
      }
    }

    // Without a file or identifier the range comes from word expansion and may be null.
    return clientCustomization.wordSelectionSupport.expandToWord(document, offset, file)
  }

  open fun isDefinition(element: PsiElement): Boolean {
    // File level
    if (element is PsiFileSystemItem) {
      // Files and directories never count as definitions even though they are named.
      return false
    }

    // True for any named element, or for a leaf that is its parent's name identifier.
    if ((element is PsiNamedElement && element.name != null) ||
        (element.parent as? PsiNameIdentifierOwner)?.nameIdentifier == element) {
      return true
    }
    return false
  }
}
