package dev.j_a.ide.lsp.util

/**
 * Keeps only the last [limit] characters of what is appended.
 */
class LimitedStringBuilder(private val limit: Int = 10_000) {
    private val builder = StringBuilder()

    @Synchronized
    fun append(text: CharSequence) {
        builder.append(text)
        if (builder.length > limit) {
            // Drops the oldest characters: with limit 5, "abc" then "defg" leaves "cdefg".
            builder.delete(0, builder.length - limit)
        }
    }

    @Synchronized
    override fun toString(): String = builder.toString()
}
