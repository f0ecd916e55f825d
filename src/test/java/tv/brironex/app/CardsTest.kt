/*
 * Drives the hub's card screens and tab pages the way the embedded page and the remote would. Each
 * test opens a screen or page through NativeHome.call, feeds it JSON payloads and presses D-pad
 * keys. It then checks two outputs: the text dump from Harness.screen(), where lines inside the
 * focused view carry a "> " prefix, and the "name payload" events the app sent back to the page.
 * Timed waits after calls and keys let the main looper run posted layout and focus work before
 * anything is read.
 */
package tv.brironex.app

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Card rows and lists of the hub, as the page drives them through NativeHome.call and the remote. */
@RunWith(RobolectricTestRunner::class)
class CardsTest {
    /**
     * "show" comes before the open command, and 300 ms of looper time follow so the screen is laid
     * out before the test reads it; kind selects the screen and j is its JSON.
     */
    private fun Harness.open(kind: String, j: String) { call("show"); call("open.$kind", j); wait(300) }
    /**
     * Like open, but switches the hub to a tab page by key, such as "search" or "shelf:fav".
     */
    private fun Harness.page(k: String) { call("show"); call("page", k); wait(300) }
    /**
     * Each key is followed by 150 ms of looper time, so focus moves and posted work settle before
     * the next key of the sequence.
     */
    private fun Harness.press(vararg k: Int) = k.forEach { key(it); wait(150) }
    /** Texts inside the focused view. */
    private fun Harness.focused() = screen().lines().filter { it.startsWith("> ") }.map { it.drop(2) }
    /**
     * Matches whole lines after the two-character focus marker, so "Sim 0" passes only if some
     * view's text is exactly that; a failure prints the full screen dump.
     */
    private fun Harness.shows(vararg t: String) = screen().let { s -> t.forEach { assertTrue("$it absent:\n$s", s.lines().any { l -> l.drop(2) == it }) } }
    /** Events whose names are in [names], in order. */
    private fun Harness.sent(vararg names: String) = events.filter { it.substringBefore(' ') in names }
    /**
     * Builds n cards with ids p + index and titles "p index" starting at from; for example
     * items("G", 30, 30) gives G30 to G59, the second batch of a grid.
     */
    private fun items(p: String, n: Int, from: Int = 0) = JSONArray((from until from + n).map { JSONObject().put("id", "$p$it").put("t", "$p $it") }).toString()

    /**
     * Shared detail payload with two seasons, one episode, one cast member and four similar cards,
     * Sim 0 to Sim 3; its id m1 appears in events and in update targets.
     */
    private val detail = """{"id":"m1","t":"Titre","y":"2020","g":"Drame","n":7.5,"plot":"Une histoire.","seasons":["1","2"],"season":"1","pc":40,"vers":2,
        "eps":[{"id":"e1","t":"Pilote","lab":"S1 E1"}],"castAll":[{"id":"p1","t":"Ana","p":""}],"similar":${items("Sim", 4)}}"""

    /**
     * The final list expects six events in press order, including season m1|2 from the second
     * season chip and person p1|Ana| whose empty last field comes from the cast member's empty
     * "p".
     */
    @Test fun detailShowsItsRowsAndSendsItsClicks(): Unit = Harness().use { h ->
        h.open("detail", detail)
        // The rating 7.5 is expected as "7,5" with a comma decimal, and year, genre and rating are
        // joined by four spaces.
        h.shows("Titre", "2020    Drame    ★ 7,5", "Une histoire.", "Saisons", "Saison 1", "Saison 2", "S1 E1", "Pilote", "Distribution", "Ana", "Similaires", "Sim 0")
        assertEquals(listOf("▶   Lecture"), h.focused())
        h.press(OK, DOWN)
        assertEquals(listOf("Saison 1"), h.focused())
        h.press(RIGHT, OK, DOWN, DOWN, OK)
        h.press(UP, UP, UP, RIGHT, RIGHT, OK)
        // These action labels are checked only after the presses above; the 2 in the version label
        // matches the payload's "vers".
        h.shows("Ajouter à ma liste", "Retirer de la reprise", "Changer de version  ·  2")
        h.press(DOWN, OK)
        assertEquals(listOf("•••"), h.focused())
        h.press(RIGHT, RIGHT, OK, DOWN, DOWN, OK, RIGHT, RIGHT, OK, DOWN, DOWN, DOWN, OK)
        // sent keeps only these names in recording order, so the list also fixes the order of the
        // presses that produced them.
        assertEquals(listOf("play m1", "season m1|2", "person p1|Ana|", "seen m1", "forget m1", "versions m1"),
            h.sent("play", "season", "person", "seen", "forget", "versions"))
    }

    /**
     * The header counts the two films and one series as "2 Films  ·  1 Série"; DOWN then OK is
     * expected to open S0, the only card of the series row.
     */
    @Test fun personRowsOpenTheirTitles(): Unit = Harness().use { h ->
        h.open("person", """{"id":"7","name":"Jeanne","upd":1,"films":${items("F", 2)},"series":${items("S", 1)}}""")
        h.shows("Jeanne", "2 Films  ·  1 Série", "Films", "F 1", "Séries", "S 0")
        h.press(DOWN, OK)
        assertEquals(listOf("open S0"), h.sent("open"))
    }

    /**
     * Focus starts on key A of the on-screen keyboard; events are cleared so that only what typing
     * sends is checked, and RIGHT then OK types b.
     */
    @Test fun searchKeyboardQueriesAndAResultOpens(): Unit = Harness().use { h ->
        h.page("search")
        assertEquals(listOf("A"), h.focused())
        h.events.clear()
        h.press(RIGHT, OK)
        assertEquals(listOf("squery b"), h.sent("squery"))
        // Results arrive in a separate search.set call that stands in for the page's answer to
        // squery.
        h.call("search.set", """{"q":"b","rows":[{"id":"r","t":"Films","type":"poster","items":${items("B", 3)}}]}""")
        h.wait(200)
        h.shows("Films", "B 0", "B 2")
        // Starting from key B, six RIGHT presses are expected to end on card B1; an "skeep " event
        // with an empty payload comes before the open.
        h.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK)
        assertEquals(listOf("skeep ", "open B1"), h.sent("skeep", "open"))
        // Two LEFT presses back from the results are expected to land on key F, not on B where
        // typing happened.
        h.press(LEFT, LEFT)
        assertEquals(listOf("F"), h.focused())
    }

    /**
     * Rows and the empty state arrive in one payload: the empty block stays hidden while rows
     * exist and takes over, with its button focused, once rows is empty.
     */
    @Test fun shelfRowsThenEmptyStateButton(): Unit = Harness().use { h ->
        h.page("shelf:fav")
        val empty = """"empty":{"t":"Rien ici","s":"Ajoute des titres","btn":"Explorer","go":"films"}"""
        h.call("shelf:fav.set", """{"title":"Ma liste","rows":[{"id":"r","t":"À voir","type":"poster","items":${items("A", 2)}}],$empty}""")
        h.wait(300)
        h.shows("Ma liste", "À voir", "A 0", "A 1")
        assertFalse(h.screen().contains("Rien ici"))
        // OK on A1 sends its open event before the second set empties the shelf.
        h.press(RIGHT, OK)
        h.call("shelf:fav.set", """{"title":"Ma liste","rows":[],$empty}""")
        h.wait(300)
        h.shows("Rien ici", "Ajoute des titres")
        assertEquals(listOf("Explorer"), h.focused())
        h.press(OK)
        // "shelf fav" precedes "open A1" although events were never cleared, so it comes from
        // opening or setting the page rather than from a press; the button sends its "go" value.
        assertEquals(listOf("shelf fav", "open A1", "go films"), h.sent("shelf", "open", "go"))
    }

    /**
     * The match row's hero text follows the focused card: the venue "Parc" of match a must give
     * way to "Stade B" once match b is focused.
     */
    @Test fun sportHeroFollowsFocusAndClicksReachThePage(): Unit = Harness().use { h ->
        h.page("sport")
        h.call("sport.set", """{"days":[{"d":1,"t":"Auj."},{"d":2,"t":"Dem."}],"day":1,"lg":"l1","rows":[
            {"id":"sp-sel","type":"lgchip","items":[{"id":"l1","t":"Ligue A"},{"id":"l2","t":"Ligue B"}]},
            {"id":"m","t":"Matchs","type":"match","items":[{"id":"a","h":"Paris","a":"Lyon","v":"Parc","cid":"c1"},{"id":"b","h":"Nice","a":"Metz","v":"Stade B"},{"id":"c","n":"Grand Prix"}]}]}""")
        h.wait(300)
        h.shows("Auj.", "Ligue A", "Ligue B", "Matchs", "Parc", "Grand Prix")
        h.press(DOWN)
        // Only checks that the view focused after DOWN starts at a non-negative x on screen, so it
        // has not been scrolled off to the left.
        assertTrue(IntArray(2).also { h.act.currentFocus!!.getLocationOnScreen(it) }[0] >= 0)
        h.press(RIGHT)
        assertEquals(listOf("Nice", "Metz"), h.focused())
        h.shows("Stade B")
        assertFalse(h.screen().contains("Parc"))
        // Three events from five presses: spfind b from OK on match b, spplay a from OK on match
        // a, and splg l2 from UP and RIGHT alone, with no OK on the league chip.
        h.press(OK, LEFT, OK, UP, RIGHT)
        h.wait(300)
        assertEquals(listOf("spfind b", "spplay a", "splg l2"), h.sent("spfind", "spplay", "splg"))
        // another day's chip, then its payload: the league of that day is taken again
        h.press(UP, RIGHT, OK)
        h.call("sport.set", """{"days":[{"d":1,"t":"Auj."},{"d":2,"t":"Dem."}],"day":2,"lg":"l1","rows":[
            {"id":"sp-sel","type":"lgchip","items":[{"id":"l1","t":"Ligue A"},{"id":"l2","t":"Ligue B"}]},
            {"id":"m","t":"Matchs","type":"match","items":[{"id":"d","h":"Lens","a":"Brest"}]}]}""")
        h.press(DOWN); h.wait(300)
        // The second splg carries l2 even though the day-2 payload names l1, so the chip chosen
        // earlier is what gets sent again.
        assertEquals(listOf("splg l2", "spday 2", "splg l2"), h.sent("splg", "spday"))
    }

    /**
     * Focus starts on the match card that shows both team names; OK sends sptmplay x, and UP then
     * OK on the follow button sends spfollow with the team id.
     */
    @Test fun sportTeamRowsAndFollow(): Unit = Harness().use { h ->
        h.open("sportteam", """{"id":"t1","n":"Olympique","fav":0,"rows":[{"id":"m","t":"Prochains matchs","type":"match","items":[{"id":"x","h":"Olympique","a":"Racing"}]}]}""")
        h.shows("Olympique", "☆   Suivre ce club", "Prochains matchs", "Racing")
        assertEquals(listOf("Olympique", "Racing"), h.focused())
        h.press(OK, UP, OK)
        assertEquals(listOf("sptmplay x", "spfollow t1"), h.sent("sptmplay", "spfollow"))
    }

    /**
     * The payload announces 100 titles but carries 30; one DOWN must not ask for more, while a
     * second DOWN nearer the end sends "gridmore k|30", 30 being where the next batch starts.
     */
    @Test fun gridPagesNearItsEndAndOpens(): Unit = Harness().use { h ->
        h.open("grid", """{"key":"k","n":100,"t":"Action","items":${items("G", 30)}}""")
        h.shows("Action", "100 titres", "G 0", "G 5")
        h.press(DOWN)
        assertEquals(listOf<String>(), h.sent("gridmore"))
        h.press(DOWN)
        // The batch is addressed to the open grid as "grid:k" and starts at 30, so the final OK
        // can open G30, a card that was not in the first payload.
        h.call("add", """{"to":"grid:k","from":30,"items":${items("G", 30, 30)}}""")
        h.press(DOWN, DOWN, DOWN, OK)
        assertEquals(listOf("gridmore k|30", "open G30"), h.sent("gridmore", "open"))
    }

    /**
     * LEFT from the first card opens the genre drawer with "Tous les genres" focused; Back closes
     * only the drawer and returns focus to P 0 rather than leaving the screen.
     */
    @Test fun platformTabsGenreDrawerAndPaging(): Unit = Harness().use { h ->
        h.open("platform", """{"id":"pl","name":"Plato","tab":"films","nf":40,"ns":5,"key":"films|all","n":100,
            "items":${items("P", 40)},"genres":[{"id":"g1","t":"Drame"}]}""")
        h.shows("Plato", "Films", "Séries", "P 0")
        h.press(LEFT)
        h.shows("FILMS  ·  PAR GENRE", "Drame")
        assertEquals(listOf("✓  Tous les genres"), h.focused())
        h.press(KEYCODE_BACK)
        assertFalse(h.screen().contains("Drame"))
        assertEquals(listOf("P 0"), h.focused())
        // LEFT, DOWN, OK picks genre g1 in the drawer, after which focus is expected back on the
        // first card.
        h.press(LEFT, DOWN, OK)
        assertEquals(listOf("P 0"), h.focused())
        // Moving down toward the end of the 40 cards requests more with the current key and count
        // 40, and the final presses switch to the series tab.
        h.press(DOWN, DOWN, UP, UP, UP, RIGHT)
        h.wait(300)
        assertEquals(listOf("pgenre g1", "pmore films|all|40", "ptab series"), h.sent("pgenre", "pmore", "ptab"))
    }

    /** Rows.update: a changed row keeps its card, rows come and go around the focus, none leaves the header. */
    @Test fun rowsUpdateKeepsSelectionInsertsRemovesAndEmpties(): Unit = Harness().use { h ->
        h.open("detail", detail)
        // Four DOWN and two RIGHT reach Sim 2, the focus that every update below must keep.
        h.press(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT)
        assertEquals(listOf("Sim 2"), h.focused())
        // update finds the open detail by "to": "m1"; upd mutates d in place with put, so each
        // call keeps every earlier change.
        val d = JSONObject(detail).put("to", "m1")
        fun upd(k: String, v: Any) { h.call("update", d.put(k, v).toString()); h.wait(300) }
        // Only the fourth card's title changes, so the row is updated in place and focus stays on
        // Sim 2.
        upd("similar", JSONArray(items("Sim", 4)).apply { getJSONObject(3).put("t", "Autre") })
        h.shows("Autre", "Sim 2")
        assertEquals(listOf("Sim 2"), h.focused())
        // An infos row is added after Similaires, below the focused row.
        upd("infos", JSONArray("[{\"t\":\"Durée\",\"s\":\"2 h\"}]"))
        h.shows("Distribution", "Similaires", "Infos", "Durée")
        assertEquals(listOf("Sim 2"), h.focused())
        // An empty cast array removes the Distribution row above the focused row, yet focus must
        // stay on Sim 2.
        upd("castAll", JSONArray())
        assertFalse(h.screen().contains("Distribution"))
        h.shows("Similaires", "Infos")
        assertEquals(listOf("Sim 2"), h.focused())
        // With seasons, episodes and infos removed and similar emptied, no card row is left, and
        // focus falls back to the header's play button.
        for (k in listOf("seasons", "eps", "infos")) d.remove(k)
        upd("similar", JSONArray())
        assertFalse(h.screen().contains("Similaires"))
        assertEquals(listOf("▶   Lecture"), h.focused())
    }

    /** Cards freed by Detail go to the shared pool; reused by Search, they must answer to Search. */
    @Test fun aPooledCardClicksToTheHostShowingIt(): Unit = Harness().use { h ->
        h.open("detail", detail)
        // The update leaves a single similar card, and pop closes the detail screen before the
        // search page is shown.
        h.call("update", JSONObject(detail).put("to", "m1").put("similar", JSONArray(items("Sim", 1))).toString())
        h.wait(300)
        h.call("pop")
        h.page("search")
        // OK types on the keyboard before the results are set.
        h.press(OK)
        h.call("search.set", """{"q":"a","rows":[{"id":"r","t":"Films","type":"poster","items":${items("Z", 3)}}]}""")
        h.wait(300)
        // Starting from key A rather than B, the same six RIGHT presses end one card earlier, on
        // Z0.
        h.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, OK)
        assertEquals(listOf("skeep ", "open Z0"), h.sent("skeep", "open"))
    }
}
