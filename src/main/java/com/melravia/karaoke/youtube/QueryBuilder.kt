/*
 * Builds a search query by appending a mode-specific suffix to trimmed text.
 */
package com.melravia.karaoke.youtube

object QueryBuilder {
    fun build(text: String, mode: SearchMode): String {
        // Example: "  abc " with KARAOKE becomes "abc karaoke".
        val q = text.trim()
        return when (mode) {
            SearchMode.MV -> "$q MV"
            SearchMode.KARAOKE -> karaokeQuery(q)
        }
    }

    private fun karaokeQuery(q: String): String {
        return "$q karaoke"
    }
}
