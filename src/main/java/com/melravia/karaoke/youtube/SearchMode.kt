/*
 * Selects which suffix QueryBuilder.build appends to the query: "MV" or "karaoke".
 */
package com.melravia.karaoke.youtube

enum class SearchMode { MV, KARAOKE }
