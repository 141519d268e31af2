// Stand-in for the IntelliJ Platform's PluginAwareClassLoader, the class loader of a plugin.
package com.intellij.ide.plugins.cl

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId

interface PluginAwareClassLoader {
    val pluginDescriptor: PluginDescriptor
    val pluginId: PluginId
}
