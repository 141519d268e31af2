// Stand-in for the IntelliJ Platform's inlay presentations. No renderer: a presentation is its
// text, one character wide per unit, and a click goes to the part under its x coordinate.
package com.intellij.codeInsight.hints.presentation

import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
    val width: Int

    fun mouseClicked(event: MouseEvent?, translated: Point)
}

class RecursivelyUpdatingRootPresentation(val root: InlayPresentation) : InlayPresentation by root {
    override fun toString() = root.toString()
}

open class PresentationFactory {
    fun interface ClickListener {
        fun onClick(event: MouseEvent?, translated: Point)
    }

    private class Text(val text: String) : InlayPresentation {
        override val width get() = text.length
        override fun mouseClicked(event: MouseEvent?, translated: Point) = Unit
        override fun toString() = text
    }

    private class Sequence(val parts: List<InlayPresentation>) : InlayPresentation {
        override val width get() = parts.sumOf { it.width }

        override fun mouseClicked(event: MouseEvent?, translated: Point) {
            var x = translated.x
            for (part in parts) {
                if (x < part.width) return part.mouseClicked(event, Point(x, translated.y))
                x -= part.width
            }
        }

        override fun toString() = parts.joinToString("")
    }

    fun smallText(text: String): InlayPresentation = Text(text)

    fun smallTextWithoutBackground(text: String): InlayPresentation = Text(text)

    fun textSpacePlaceholder(length: Int, isSmall: Boolean): InlayPresentation = Text(" ".repeat(length))

    /** Insets and backgrounds are pixels of a renderer, which the stand-in does not have. */
    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0) = base

    /**
     * The platform draws base on a rounded background with a small inset. Here base comes back
     * unchanged, so widths and click x values stay those of the bare text.
     */
    fun roundWithBackgroundAndSmallInset(base: InlayPresentation) = base

    fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation =
        object : InlayPresentation by base {
            override fun mouseClicked(event: MouseEvent?, translated: Point) = clickListener.onClick(event, translated)
            override fun toString() = base.toString()
        }

    fun join(presentations: List<InlayPresentation>, separator: () -> InlayPresentation): InlayPresentation =
        Sequence(presentations.flatMapIndexed { i, p -> if (i == 0) listOf(p) else listOf(separator(), p) })
}
