// Stand-in for the IntelliJ Platform's plugin descriptor types.
package com.intellij.openapi.extensions

interface PluginDescriptor {
    val pluginId: PluginId
}

class PluginId(val idString: String)
