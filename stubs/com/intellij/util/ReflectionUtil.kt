// Stand-in for the IntelliJ Platform's ReflectionUtil.
package com.intellij.util

object ReflectionUtil {
    /** The value of the field [fieldName] of [fieldType] declared in [objectClass] or a superclass, or null if none. */
    @JvmStatic
    fun <T> getField(objectClass: Class<*>, `object`: Any?, fieldType: Class<T>?, fieldName: String): T? {
        val field = generateSequence(objectClass) { it.superclass }
            .firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == fieldName } }
            ?.takeIf { fieldType == null || fieldType.isAssignableFrom(it.type) } ?: return null
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return field.get(`object`) as T?
    }
}
