package dev.j_a.ide.lsp.positionEncoding

/**
 * How a server counts character offsets in positions.
 */
enum class PositionEncoding(val id: String) {
    /**
     * of() compares ids exactly, so they must match LSP's encoding kind strings.
     */
    Utf8("utf-8"),
    Utf16("utf-16"),
    Utf32("utf-32");

    companion object {
        /** The encoding a server chose in its capabilities; UTF-16, LSP's default, when it chose none. */
        @JvmStatic
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: Utf16
    }
}
