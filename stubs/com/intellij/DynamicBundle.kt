// Stand-in for the IntelliJ Platform's DynamicBundle: messages of a properties resource bundle.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
    fun getMessage(key: String, vararg params: Any): String =
        MessageFormat.format(ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), javaClass.classLoader).getString(key), *params)
}
