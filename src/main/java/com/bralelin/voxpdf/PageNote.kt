package com.bralelin.voxpdf

/**
 * A saved note of one PDF page; pageNumber is one-based, as shown to the user.
 */
data class PageNote(val pageNumber: Int, val noteText: String)
