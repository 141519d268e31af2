// Stand-in for the IntelliJ Platform's inlay hint sink; the host renders what it is given.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation

/**
 * Arguments are dropped; the platform class keeps them.
 */
@Suppress("UNUSED_PARAMETER")
class BlockConstraints(relatesToPrecedingText: Boolean, priority: Int, group: Int?, column: Int?)

interface InlayHintsSink {
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)

    fun addBlockElement(logicalLine: Int, showAbove: Boolean, presentation: InlayPresentation, constraints: BlockConstraints?)
}
