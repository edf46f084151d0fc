package com.miberix.miberix

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A movie detail's cast portraits and synopsis from the metadata hosts' stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieDetailMetadataTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHosts() {
        StandIns.start("MetadataStandIn.java", "--bind", "127.0.0.5", "--port", "443", "--keystore", StandIns.keyStore)
    }

    /** As after a process start: the Wikimedia cache is read again from this app's files. */
    private fun forgetPortraitMemory() {
        // Clears the in-memory portraits and resets the private cacheLoaded flag by reflection, so
        // the next call reloads the JSON file.
        WikimediaCastApi.portraitCache.clear()
        WikimediaCastApi::class.java.getDeclaredField("cacheLoaded").apply { isAccessible = true }.set(null, false)
    }

    @Test
    fun castGetsHostedAndCommonsPortraitsAndTheCacheIsReused() = runBlocking {
        forgetPortraitMemory()
        // On resume the hosted (R2/pCloud) answers are forgotten and their display URLs change.
        val epoch = WikimediaCastApi.hostedPortraitRefreshEpoch.value
        WikimediaCastApi.refreshHostedPortraits()
        val newEpoch = WikimediaCastApi.hostedPortraitRefreshEpoch.value
        // refreshHostedPortraits must raise the epoch, which is added to hosted display URLs.
        assertTrue(newEpoch > epoch)

        val names = listOf("Charlie Chaplin", "Jackie Coogan", "Rod Serling", "Gustav Fröhlich", "Brigitte Helm")
        val cast = names.map { CastMember(it, "", "") }
        val enriched = WikimediaCastApi.enrichMissingPortraits(app, cast)

        val chaplin = "https://portraits-api.example/v1/portraits/actors/charlie-chaplin.jpg"
        val coogan = "https://upload.wikimedia.org/wikipedia/commons/thumb/f/fb/Jackie_Coogan_portrait.jpg/420px-Jackie_Coogan_portrait.jpg"
        // Rod Serling's Wikidata file name reaches Commons through a redirect.
        val serling = "https://upload.wikimedia.org/wikipedia/commons/thumb/6/6d/Rod_Serling_portrait.jpg/420px-Rod_Serling_portrait.jpg"
        // Brigitte Helm's only file is non-commercial: no portrait, the card shows her initials.
        assertEquals(
            listOf(chaplin, coogan, serling, "https://storage.example/portraits/actors/gustav-frohlich.jpg", ""),
            enriched.map { it.imageUrl }
        )
        // A Commons portrait carries its license and author along with its URL.
        assertEquals(listOf("CC BY-SA 4.0", "Unknown author"), enriched[1].let { listOf(it.imageLicense, it.imageAuthor) })
        // The display URL is the hosted URL with "?df_r2=" and the epoch appended, so a new epoch
        // changes it.
        assertEquals("$chaplin?df_r2=$newEpoch", WikimediaCastApi.hostedPortraitDisplayUrl(chaplin, newEpoch))

        assertTrue(File(app.filesDir, "wikimedia_portrait_cache.json").readText().contains(coogan))
        forgetPortraitMemory()
        // After memory is forgotten, only the Commons portraits (Coogan, Serling) come back from
        // the file, and the hosted ones stay empty.
        assertEquals(listOf("", coogan, serling, "", ""), WikimediaCastApi.hydrateCachedPortraits(app, cast).map { it.imageUrl })
    }

    @Test
    fun synopsisIsFetchedForAFilmThatHasOne() = runBlocking {
        // Film 101 has a synopsis starting with the expected text, while 102 has none and gives
        // null.
        assertTrue(PCloudSynopsisApi.getSynopsis(101)!!.startsWith("Dans le Sud des États-Unis, un mécanicien"))
        assertNull(PCloudSynopsisApi.getSynopsis(102))
    }
}
