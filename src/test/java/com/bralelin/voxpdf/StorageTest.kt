/*
 * Calls the storage functions directly on the Robolectric application. It also writes malformed
 * values straight into their preferences to check how they are read.
 */
package com.bralelin.voxpdf

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored lists behind recent files, bookmarks and page notes. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun recentFilesKeepTenNewestFirstWithoutRepeatsAndTheirLastPage() {
        for (i in 1..12) saveRecentPdf(context, "f$i.pdf", Uri.parse("file:///f$i.pdf"), i)
        // This has the same URI as f5, so f5's old entry drops out and the new one leads, with its
        // pipe stored as an underscore. The twelve saves before it had already left only f12 down
        // to f3.
        saveRecentPdf(context, "f5|x.pdf", Uri.parse("file:///f5.pdf"), 4)
        val recent = loadRecentPdfs(context)
        assertEquals(listOf("f5_x.pdf", "f12.pdf", "f11.pdf", "f10.pdf", "f9.pdf", "f8.pdf", "f7.pdf", "f6.pdf", "f4.pdf", "f3.pdf"), recent.map { it.name })
        assertEquals(4, recent.first().lastPage)
        // Entries split on ||| and fields on ;;. The two-field entry is skipped, and the
        // three-field one gets lastPage 0.
        recentPrefs(context).edit().putString("items", "short;;x|||old.pdf;;file:///old.pdf;;2020-01-01 10:00").commit()
        assertEquals(listOf(RecentPdf("old.pdf", "file:///old.pdf", "2020-01-01 10:00", 0)), loadRecentPdfs(context))
        clearRecentPdfs(context)
        assertEquals(emptyList<RecentPdf>(), loadRecentPdfs(context))
    }

    @Test
    fun bookmarksAreSortedDistinctAndCappedAtTheLowestHundred() {
        // Of pages 1 to 101 only the lowest hundred stay, and re-saving 7 adds no copy.
        for (page in 101 downTo 1) saveBookmark(context, "a.pdf", page)
        saveBookmark(context, "a.pdf", 7)
        assertEquals((1..100).toList(), loadBookmarks(context, "a.pdf"))
        // The non-number is skipped and the repeated 3 is kept once.
        bookmarkPrefs(context).edit().putString(bookmarkKey("b.pdf"), "3,x,1,3").commit()
        assertEquals(listOf(1, 3), loadBookmarks(context, "b.pdf"))
        clearBookmarks(context, "a.pdf")
        assertEquals(emptyList<Int>(), loadBookmarks(context, "a.pdf"))
    }

    @Test
    fun pageNotesAreTrimmedPerPdfSortedByPageAndBlankDeletes() {
        savePageNote(context, "a.pdf", 12, " twelve ")
        savePageNote(context, "a.pdf", 2, "two")
        savePageNote(context, "b.pdf", 1, "other pdf")
        // A key with a.pdf's prefix but no page number after it is left out.
        notesPrefs(context).edit().putString(notesPrefix("a.pdf") + "x", "not a page").commit()
        assertEquals(listOf(PageNote(2, "two"), PageNote(12, "twelve")), loadAllPageNotes(context, "a.pdf"))
        savePageNote(context, "a.pdf", 2, "  ")
        assertEquals("", loadPageNote(context, "a.pdf", 2))
        clearAllPageNotes(context, "a.pdf")
        assertEquals(emptyList<PageNote>(), loadAllPageNotes(context, "a.pdf"))
        assertEquals("other pdf", loadPageNote(context, "b.pdf", 1))
    }

    @Test
    fun fileBaseNamesAreCleaned() {
        // Spaces and brackets become underscores and .pdf is dropped. An empty base falls back to
        // Document, and inner dots become underscores.
        assertEquals("My_Report__v2_", cleanBaseName("My Report (v2).pdf"))
        assertEquals("Document", cleanBaseName(".pdf"))
        assertEquals("archive_tar", cleanBaseName("archive.tar.pdf"))
    }
}
