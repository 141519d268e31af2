package dev.j_a.ide.lsp

import com.intellij.ide.plugins.cl.PluginAwareClassLoader

/**
 * Inside plugin "p", create("foo") gives "p.foo"; outside a plugin class loader it gives "foo"
 * unchanged.
 */
object UniquePluginId {
    /**
     * [name] prefixed with the id of the plugin that bundles this library, so that two plugins
     * bundling it do not share an id.
     */
    @JvmStatic
    fun create(name: String): String =
        (UniquePluginId::class.java.classLoader as? PluginAwareClassLoader)?.pluginId?.let { "${it.idString}.$name" } ?: name
}
