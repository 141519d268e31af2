/*
 * Turns code lens items into editor inlays through an InlayHintsSink, using one of two strategies.
 * The block strategy groups lenses by logical line and adds one joined block above each line. The
 * end-of-line strategy adds one inline element per lens at the end of its range. Both show the
 * lens command title as small text that reacts on hover and runs the item's callback. Subclasses
 * can override createPresentation to change the look without changing placement.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.codeInsight.hints.BlockConstraints
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.util.TextRange
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.CodeLens

interface ClientCodeLensSupport {
  fun addCodeLensInlays(
      sink: InlayHintsSink,
      factory: PresentationFactory,
      configuration: LanguageServerConfiguration<*>,
      codeLenses: List<CodeLensItem>
  )

  open class BlockCodeLensSupport : ClientCodeLensSupport {
    override fun addCodeLensInlays(
        sink: InlayHintsSink,
        factory: PresentationFactory,
        configuration: LanguageServerConfiguration<*>,
        codeLenses: List<CodeLensItem>,
    ) {
      codeLenses
          .sortedBy { it.textRange.startOffset }
          .groupBy { it.logicalPosition.line }
          .forEach { (line, lineCodeLenses) ->
            val presentations =
                lineCodeLenses.mapNotNull { createPresentation(factory, configuration, it) }
            // Skips a line when every presentation was null, so no empty block is added.
            if (presentations.isEmpty()) {
              return@forEach
            }

            // The block goes above the line at priority 200, with a one-character placeholder
            // between lenses.
            sink.addBlockElement(
                line,
                true,
                RecursivelyUpdatingRootPresentation(
                    factory.join(presentations) { factory.textSpacePlaceholder(1, true) }
                ),
                BlockConstraints(false, 200, null, null)
            )
          }
    }

    // The nullable result lets a subclass drop an item; the base version pads the title by 2 at
    // top and bottom.
    protected open fun createPresentation(
        factory: PresentationFactory,
        configuration: LanguageServerConfiguration<*>,
        item: CodeLensItem,
    ): InlayPresentation? =
        factory.referenceOnHover(
            factory.inset(
                factory.smallTextWithoutBackground(item.codeLens.command.title),
                top = 2,
                down = 2,
            )
        ) { _, _ ->
          item.executeCommandCallback.run()
        }
  }

  open class EndOfLineInlineCodeLensSupport : ClientCodeLensSupport {
    override fun addCodeLensInlays(
        sink: InlayHintsSink,
        factory: PresentationFactory,
        configuration: LanguageServerConfiguration<*>,
        codeLenses: List<CodeLensItem>,
    ) {
      // Items are neither sorted nor grouped here; each is anchored at its range's end offset.
      codeLenses.forEach { codeLensItem ->
        sink.addInlineElement(
            codeLensItem.textRange.endOffset,
            true,
            createPresentation(factory, configuration, codeLensItem),
            true
        )
      }
    }

    protected open fun createPresentation(
        factory: PresentationFactory,
        configuration: LanguageServerConfiguration<*>,
        item: CodeLensItem,
    ): InlayPresentation =
        factory.roundWithBackgroundAndSmallInset(
            factory.referenceOnHover(factory.smallText(item.codeLens.command.title)) { _, _ ->
              item.executeCommandCallback.run()
            }
        )
  }

  /**
   * Lenses are grouped by the line of logicalPosition and ordered or placed by textRange.
   */
  data class CodeLensItem(
      val codeLens: CodeLens,
      val textRange: TextRange,
      val logicalPosition: LogicalPosition,
      val executeCommandCallback: Runnable,
  )
}
