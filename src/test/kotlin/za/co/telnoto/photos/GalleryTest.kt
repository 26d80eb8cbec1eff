/*
 * Exercises browsing the archive and the selection tools in the gallery against a seeded archive.
 * seed() builds 130 pictures a minute apart in one folder, three older items in another, and a
 * second collection, so paging, sort order, the type filter and counts each have known answers.
 * Navigation goes partly through real taps and partly through model calls, and each test waits on
 * model state or screen text before its next step.
 */
package za.co.telnoto.photos

import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.telnoto.photos.data.MediaScanner

/** Jobs 3 and 6: browsing the archive, and selecting pictures into categories. */
class GalleryTest : AppTest() {
    private fun seed() {
        val start = 1_600_000_000_000L
        // The files are stamped a minute apart in order, so p000 is the oldest and p129 the
        // newest.
        repeat(130) { picture(File(archive, "family/2020/Trip/p%03d.jpg".format(it))).setLastModified(start + it * 60_000L) }
        picture(File(archive, "family/2021/a.jpg")).setLastModified(start - 3_000_000)
        picture(File(archive, "family/2021/b.jpg")).setLastModified(start - 2_000_000)
        // The clip's content is only counting bytes; its .mp4 name is what sorts it into the
        // Videos filter.
        File(archive, "family/2021/clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }.setLastModified(start - 1_000_000)
        picture(File(archive, "holiday/beach.jpg"))
    }

    @Test
    fun browsesCollectionsFoldersAndPages() {
        seed()
        startServer()
        pairAs()
        launch()
        waitUntil("collections") { has("Family") && has("Holiday") }
        tap("Family")
        // The collection counts 133 pictures: the 130 in 2020 plus the three items of 2021.
        waitUntil("folders") { has("2020") && has("130 pictures") && has("133 pictures") }
        tap("2020")
        waitUntil("Trip") { has("Trip") }
        tap("Trip")
        // The first page holds 120 items, newest first, so p129 leads and scrolling brings the
        // other 10.
        waitUntil("first page") { shown().size == 120 && has("p129.jpg") }
        assertEquals("p129.jpg", shown().first())
        screenshot("gallery")
        scrollToEnd("p129.jpg")
        waitUntil("second page") { shown().size == 130 }

        tap("Home")
        // The sort is changed on the Home tab, and the gallery reloads with p000 first.
        click("Oldest first")
        tap("Gallery")
        waitUntil("oldest first") { shown().firstOrNull() == "p000.jpg" }

        back()
        waitUntil("up to 2020") { model.gallery.value.path == "2020" }
        click("Family")   // the header's title goes up too
        waitUntil("up to the top") { model.gallery.value.path == "" && has("2021") }
        tap("2021")
        waitUntil("2021") { shown().size == 3 }
        tap("Videos")
        waitUntil("videos only") { shown() == listOf("clip.mp4") }
        tap("All")
        // The two backs climb from 2021 to the top of Family and then to the list of collections,
        // where libraryUid is 0; one more back finishes the activity.
        back(); back()
        waitUntil("collections again") { model.gallery.value.libraryUid == 0 && has("Holiday") }
        back()
        assertTrue(activity!!.get().isFinishing)
    }

    @Test
    fun aPictureArrivingBetweenPagesIsShownTwiceWithoutACrash() {
        repeat(250) { picture(File(archive, "family/Many/p%03d.jpg".format(it))).setLastModified(1_600_000_000_000L + it * 60_000L) }
        openFolder("Many")
        waitUntil("first page") { shown().size >= 120 && !model.gallery.value.loading }
        // Another phone of ann's sends a picture into the open folder, so the next page starts with the last one shown.
        val before = shown().size
        picture(File(phone, "new.jpg"), Color.BLUE)
        val item = MediaScanner.list(app).single()
        val ann = apiAs("ann", "secret")
        // The upload is the newest picture in Many, so with newest first it enters at the front
        // and shifts every later item by one.
        ann.upload(app.contentResolver, item.uri, item.name, MediaScanner.sha256(app, item.uri)!!, item.size,
            ann.libraries().first { it.code == "family" }.uid, "Many")
        scrollToEnd("p249.jpg")
        waitUntil("next page") { shown().size > before && !model.gallery.value.loading }
        // With before = 120, the next page starts at offset 120, which now holds the item shown at
        // 119, so indices 119 and 120 show the same picture.
        assertEquals(shown()[before - 1], shown()[before])
        model.openViewer(before - 1)
        waitUntil("viewer") { has("Info") }
        swipeLeft("Info")
        // Swiping from the duplicate lands on the next index, which shows the same picture; the
        // test checks that the viewer moves there.
        waitUntil("the same picture again") { model.gallery.value.viewing == before }
    }

    @Test
    fun backAtTheTopOfTheOnlyCollectionLeaves() {
        picture(File(archive, "holiday/beach.jpg"))
        startServer()
        // Bob's pairing covers only holiday, so the gallery opens straight into it, and back from
        // there leaves the app.
        pairAs("bob", "hunter2", "holiday")
        launch()
        waitUntil("opened straight away") { has("beach.jpg") }
        back()
        assertTrue(activity!!.get().isFinishing)
    }

    @Test
    fun selectionGoesIntoCategoriesAndOut() {
        seed()
        startServer("album.1" to "Favourites|ann", "album.2" to "Bob's|bob")
        pairAs(collection = "holiday")
        launch()
        waitUntil("collections") { has("Family") }
        tap("Family"); waitUntil("2021") { has("2021") }
        tap("2021"); waitUntil("pictures") { shown().size == 3 && has("a.jpg") }

        // An 800 ms hold is a long press, and a long press starts selection.
        tapAt(node("a.jpg"), holdMs = 800)
        waitUntil("selecting") { has("1 selected") }
        tap("Select all"); waitUntil("all") { has("3 selected") }
        tap("Add to")
        waitUntil("picker") { has("Add 3 to a category") }
        // Only categories ann may edit are offered, so bob's album is absent.
        assertFalse(has("Bob's"))   // not editable for ann
        tap("Favourites")
        val ann = apiAs("ann", "secret")
        waitUntil("added on the server") { ann.albums().first { it.name == "Favourites" }.count == 3 }
        waitUntil("selection cleared") { !model.gallery.value.selecting }

        tapAt(node("b.jpg"), holdMs = 800)
        tap("Add to"); waitUntil("picker") { has("Create and add") }
        tap("Create and add")
        waitUntil("blank name refused") { has("Give it a name first.") }
        // A refused blank name keeps the selection, so a second try needs no reselecting.
        waitUntil("still selected") { has("1 selected") }
        tap("Add to"); waitUntil("picker") { has("Create and add") }
        type("New category", "Keepers")
        tap("Create and add")
        waitUntil("new category on the server") { ann.albums().any { it.name == "Keepers" && it.count == 1 } }

        val favourites = ann.albums().first { it.name == "Favourites" }
        model.openAlbum(favourites)
        waitUntil("album open") { shown().size == 3 && has("clip.mp4") }
        tapAt(node("clip.mp4"), holdMs = 800)
        tap("Take out")
        waitUntil("taken out") { ann.album(favourites.uid).count == 2 && shown().size == 2 }
        tapAt(node("a.jpg"), holdMs = 800)
        waitUntil("selecting") { model.gallery.value.selecting }
        back()
        // With a selection open, back clears only the selection and the album stays open.
        assertFalse(model.gallery.value.selecting)
        assertTrue(model.gallery.value.inAlbum)
    }
}
