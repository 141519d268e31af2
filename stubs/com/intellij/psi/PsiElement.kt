// Stand-in for the IntelliJ Platform's PSI interfaces, the members the library reads.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

interface PsiElement {
    val text: String
    val textRange: TextRange
    val parent: PsiElement?
    val firstChild: PsiElement?
    val containingFile: PsiFile?

    /** The leaf at [offset], counted from this element's start. */
    fun findElementAt(offset: Int): PsiElement?
}

interface PsiNamedElement : PsiElement {
    val name: String?
}

interface PsiNameIdentifierOwner : PsiNamedElement {
    val nameIdentifier: PsiElement?
}

interface PsiFileSystemItem : PsiNamedElement

interface PsiFile : PsiFileSystemItem
