// Stand-in for the IntelliJ Platform's application: one per JVM, not in unit-test mode unless a
// test sets it.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application internal constructor() : ComponentManager("applicationService") {
    @Volatile
    var isUnitTestMode = false
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}
