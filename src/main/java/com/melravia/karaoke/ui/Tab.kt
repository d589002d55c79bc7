/*
 * Lists the three tabs, each paired with the label string shown for it.
 */
package com.melravia.karaoke.ui

enum class Tab(val label: String) { QUEUE("คิว"), SEARCH("ค้นหา"), ACCOUNT("เชื่อมต่อ") }
