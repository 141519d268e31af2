// Stand-in for the IntelliJ Platform's plugin descriptor types.
package com.intellij.openapi.extensions

interface PluginDescriptor

/**
 * Two ids with the same string are not equal here; the platform interns them through
 * PluginId.getId.
 */
class PluginId(val idString: String)
