// Stand-in for the IntelliJ Platform's TextAttributesKey: a colour-scheme key by name.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String) {
    override fun toString() = externalName

    companion object {
        /**
         * Each call gives a new key that is not equal to the others; the platform keeps one key
         * per name.
         */
        @JvmStatic
        fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
    }
}
