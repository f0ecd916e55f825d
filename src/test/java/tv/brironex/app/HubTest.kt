/*
 * Drives the native hub the way the page does: Harness.call commands with JSON payloads, then
 * remote key presses. After each step it checks the rendered text from screen() and the "name
 * payload" event strings sent back. A leading "> " in the screen text marks the focused line, and
 * events with an empty payload keep a trailing space, as in "copen ". Background work such as the
 * installed-app scan and timed cards is awaited by advancing the clock with wait(ms). The helpers
 * at the top build shared fixtures: a launcher app in the shadow package manager, and the Live,
 * Guide and Settings pages.
 */
package tv.brironex.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.ViewGroup
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hub as the page drives it: NativeHome.call(cmd, json), remote keys, what shows, events back. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    /**
     * Takes one screen snapshot and checks every string against it, so a failure prints the whole
     * screen.
     */
    private fun Harness.shows(vararg t: String) { val s = screen(); for (x in t) assertTrue("no $x in\n$s", s.contains(x)) }
    private fun Harness.hides(vararg t: String) { val s = screen(); for (x in t) assertFalse("$x still in\n$s", s.contains(x)) }
    /**
     * Events are matched as whole strings, so an empty payload must be written with its trailing
     * space.
     */
    private fun Harness.sent(e: String) = assertTrue("no $e in $events", events.contains(e))
    private fun Harness.ok() = key(KEYCODE_DPAD_CENTER)
    /** Polls while a background scan (installed apps) lands. */
    private fun Harness.until(t: String) { repeat(100) { if (screen().contains(t)) return; Thread.sleep(20); wait(50) }; shows(t) }
    /** An installed app that the launcher scans list. */
    private fun launcher(h: Harness, pkg: String, label: String) {
        val pm = shadowOf(h.act.packageManager)
        // Installs the package with a label, then adds a pkg.Main activity with a MAIN/LAUNCHER
        // filter so a launcher-intent query finds it.
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    /**
     * A tab page needs the hub shown first, then "page" selects it.
     */
    private fun tab(h: Harness, page: String) { h.call("show"); h.call("page", page) }

    // ── Tab pages ──

    /** The Live page with two groups and two channels; RIGHT from the groups enters the channels at the current one. */
    private fun live(h: Harness) {
        tab(h, "live")
        // Sport is the current group with c2 as the current channel; the channel slice from 0 with
        // n 2 holds both Sport channels, matching its ct of 2.
        h.call("live.set", """{"groups":[{"n":"Sport","ct":2},{"n":"Infos","ct":1}],"grp":"Sport","cur":"c2"}""")
        h.call("live.chans", """{"g":"Sport","from":0,"n":2,"items":[{"id":"c1","t":"Canal Un"},{"id":"c2","t":"Canal Deux"}]}""")
        h.call("focus"); h.key(KEYCODE_DPAD_RIGHT); h.wait(400)
    }
    /**
     * Guide payload for group Sport with channels g1 and g2, plus the two groups listed in the
     * categories drawer.
     */
    private val guide = """{"g":"Sport","groups":[{"id":"Sport","t":"Sport"},{"id":"Infos","t":"Infos"}],"items":[{"id":"g1","t":"Guide Un"},{"id":"g2","t":"Guide Deux"}]}"""
    /**
     * A two-option choice with fr current, answered to the Langue row.
     */
    private val langs = """{"title":"Langue","opts":[{"v":"fr","t":"Français"},{"v":"en","t":"English"}],"cur":"fr"}"""
    private fun settings(h: Harness) {
        tab(h, "settings")
        // Three row kinds: a header with only h, which shows upper-cased as COMPTE, a value row
        // with id and v, and a toggle row with tog.
        h.call("settings.set", """{"title":"Réglages","rows":[{"h":"Compte"},{"id":"lang","t":"Langue","v":"Français"},{"id":"pin","t":"Code parental","tog":1}]}""")
        h.call("focus"); h.wait(300)
    }

    @Test fun liveListsGroupsAndChannelsAndOkPlays(): Unit = Harness().use { h ->
        live(h)
        // "> Canal Deux" shows that entry landed on cur c2, so OK plays that id.
        h.shows("Sport", "Infos", "Canal Un", "> Canal Deux")
        h.ok(); h.sent("lplay c2")
    }

    @Test fun guideShowsProgrammesAndOkPlaysNowOrAsksAnother(): Unit = Harness().use { h ->
        val now = System.currentTimeMillis(); val m = 60_000L
        tab(h, "guide")
        h.call("guide.set", guide)
        h.call("focus"); h.wait(300)
        // Focusing the guide alone requests programmes, with payload 0|1 for this two-channel
        // list.
        h.sent("gprogs 0|1")
        // Each programme is [start, end, title, description] in ms. Journal runs from now minus 30
        // to now plus 30 minutes, so it is on now; Match starts 30 minutes ahead.
        h.call("guide.progs", """{"g":"Sport","p":{"g1":[[${now - 30 * m},${now + 30 * m},"Journal","Les nouvelles"],[${now + 30 * m},${now + 90 * m},"Match","La finale"]]}}""")
        h.shows("SPORT", "Journal", "Les nouvelles")
        // OK on the programme on now plays the channel. After RIGHT moves to the future Match, OK
        // sends gprog with channel id and start time instead.
        h.ok(); h.sent("gplay g1")
        h.key(KEYCODE_DPAD_RIGHT); h.shows("Match", "La finale")
        h.ok(); h.sent("gprog g1|${now + 30 * m}")
    }

    @Test fun catchupShowsDaysAndProgrammesAndOkReplays(): Unit = Harness().use { h ->
        tab(h, "catchup")
        // Opening the tab sends copen with an empty payload before any data arrives.
        h.sent("copen ")
        // k1 carries the label "7 j" and k2 none; cur makes k1 the focused channel.
        h.call("catchup.set", """{"chans":[{"id":"k1","t":"Replay Un","n":"7 j"},{"id":"k2","t":"Replay Deux"}],"cur":"k1"}""")
        h.call("catchup.progs", """{"id":"k1","name":"Replay Un","day":0,"days":[{"t":"Aujourd'hui","d":0},{"t":"Hier","d":-1}],"progs":[{"s":1700000000000,"e":1700003600000,"t":"Le film","d":"Une histoire"}]}""")
        h.call("focus"); h.wait(300)
        h.shows("> Replay Un", "Replay Deux", "Aujourd'hui", "Hier", "Le film", "Une histoire")
        // The first OK moves focus from the channel into its programme list, and the second sends
        // cplay with the programme start in ms.
        h.ok(); h.shows("> Le film")
        h.ok(); h.sent("cplay 1700000000000")
    }

    @Test fun settingsRowsSendTheirIdAndThePopupAnswersOrCancels(): Unit = Harness().use { h ->
        settings(h)
        h.shows("COMPTE", "> Langue", "Français", "Code parental")
        // OK on a value row sends sset with the row id; the page answers with settings.choice.
        h.ok(); h.sent("sset lang")
        h.call("settings.choice", langs); h.wait(300)
        // The current option fr shows as a check mark and takes focus; DOWN then OK picks en,
        // closes the popup and returns focus to the Langue row.
        h.shows("> ✓", "English")
        h.key(KEYCODE_DPAD_DOWN); h.ok()
        h.sent("schoice en"); h.hides("English"); h.shows("> Langue")
        h.call("settings.choice", langs); h.wait(300)
        // BACK cancels the popup with an empty scancel and likewise gives focus back to the row.
        h.key(KEYCODE_BACK)
        h.sent("scancel "); h.hides("English"); h.shows("> Langue")
        h.key(KEYCODE_DPAD_DOWN); val r = h.act.currentFocus as ViewGroup
        // After DOWN onto the toggle row, each visible child of the focused row is centred: top +
        // bottom equals the row height within 1 px, e.g. a child from 10 to 40 in a 50 px row
        // gives 50.
        assertTrue((0 until r.childCount).map { r.getChildAt(it) }.filter { it.isShown }.all { abs(it.top + it.bottom - r.height) <= 1 })
        // a same-structure update reaches the rows scrolled off screen too
        fun rows(v: String) = (0 until 40).joinToString(",", """{"title":"Réglages","rows":[""", "]}") { """{"id":"r$it","t":"Ligne $it","v":"$v"}""" }
        h.call("settings.set", rows("Avant")); h.wait(300)
        // Thirty DOWN presses scroll the top rows off screen before the update, and thirty UP
        // presses bring them back, so "Après" on them proves off-screen rows were updated.
        repeat(30) { h.key(KEYCODE_DPAD_DOWN) }
        h.call("settings.set", rows("Après")); h.wait(300)
        repeat(30) { h.key(KEYCODE_DPAD_UP) }
        h.shows("Après"); h.hides("Avant")
    }

    // ── Screens ──

    @Test fun appsListsLauncherAppsAndOkStartsOne(): Unit = Harness().use { h ->
        launcher(h, "com.ex.films", "Films Plus")
        // An empty open.apps payload starts the installed-app scan, which lands in the background,
        // hence until.
        h.call("show"); h.call("open.apps", """{}""")
        h.until("Films Plus"); h.wait(300)
        // With one app installed the count reads in the singular, "1 application".
        h.shows("1 application", "> Films Plus")
        h.ok()
        // OK launches that app; only its package is checked.
        assertEquals("com.ex.films", shadowOf(h.act).nextStartedActivity.component!!.packageName)
    }

    @Test fun leagueUpdatedByIdShowsTheTableAndATabAsksItsData(): Unit = Harness().use { h ->
        h.call("show")
        // Tab fields shared by the open and update payloads below.
        val tabs = """"tabs":[{"id":"table","t":"Classement"},{"id":"cal","t":"Calendrier"}],"tab":"table""""
        h.call("open.sportleague", """{"id":"L1","n":"Ligue Test",$tabs}""")
        h.wait(300); h.shows("Ligue Test", "> Classement", "Calendrier")
        // update is routed by "to": spl:L1 addresses the league screen opened with id L1, and rows
        // with k "tb" are table rows.
        h.call("update", """{"to":"spl:L1","n":"Ligue Test","kind":"table",$tabs,"rows":[{"k":"tb","id":"t1","r":1,"n":"Lyon","pts":"30","p":12},{"k":"tb","id":"t2","r":2,"n":"Nice","pts":"25","p":12}]}""")
        h.wait(300); h.shows("CLUB", "PTS", "Lyon", "Nice", "30")
        // DOWN from the tab bar enters the table at Lyon, and OK sends spteam with its id; UP back
        // to the tabs, then RIGHT to Calendrier, sends sptab as league|tab.
        h.key(KEYCODE_DPAD_DOWN); h.shows("> Lyon")
        h.ok(); h.sent("spteam t1")
        h.key(KEYCODE_DPAD_UP); h.key(KEYCODE_DPAD_RIGHT); h.wait(200)
        h.sent("sptab L1|cal")
    }

    @Test fun sportSetupShowsItsStepAndSendsPicksNextAndBack(): Unit = Harness().use { h ->
        h.call("show")
        // Three line kinds: head, tog with an on flag, and val, whose value shows followed by a
        // chevron.
        h.call("open.sportsetup", """{"step":1,"n":3,"title":"Tes sports","sub":"Choisis","back":"Retour","next":"Continuer","lines":[{"k":"head","t":"Football"},{"id":"l1","k":"tog","t":"Ligue 1","on":1},{"id":"q","k":"val","t":"Qualité","v":"HD"}]}""")
        h.wait(300); h.shows("Tes sports", "Football", "> Ligue 1", "HD   ›", "Continuer")
        h.ok(); h.sent("spzline l1")
        // RIGHT from the focused line then OK sends spznext with an empty payload.
        h.key(KEYCODE_DPAD_RIGHT); h.ok(); h.sent("spznext ")
        // BACK only sends spzback and keeps the screen; the page's pop closes it and sends
        // spzclosed.
        h.key(KEYCODE_BACK); h.sent("spzback "); h.shows("Tes sports")
        h.call("pop"); h.sent("spzclosed "); h.hides("Tes sports")
    }

    @Test fun sportWatchCardsOkSendsMatchAndStreamAndCloses(): Unit = Harness().use { h ->
        h.call("show")
        // A stream card shows c, l, n upper-cased as CANAL, and an optional quality q.
        h.call("open.sportwatch", """{"id":"m1","h":"Lyon","a":"Nice","time":"21:00","q":"Choisis un flux","items":[{"id":"s1","c":"FR","l":"Français","n":"Canal","q":"HD"},{"id":"s2","c":"EN","l":"English","n":"Sky"}]}""")
        h.wait(300); h.shows("Lyon", "Nice", "Choisis un flux", "> FR", "CANAL", "English")
        // RIGHT to the second card, then OK sends match and stream ids joined by |, and the screen
        // closes.
        h.key(KEYCODE_DPAD_RIGHT); h.ok()
        h.sent("spwatch m1|s2"); h.hides("Choisis un flux")
    }

    // ── Overlays ──

    @Test fun deskShowsFavouritesOpensAnAppAndHides(): Unit = Harness().use { h ->
        launcher(h, "com.ex.films", "Films Plus")
        // The desk is ready once the hub's own app name is focused; the scanned launcher app sits
        // to its right.
        h.call("desk.show"); h.until("> " + h.act.getString(R.string.app_name)); h.wait(300)
        h.shows("Accueil", "Applications", "Favoris")
        h.key(KEYCODE_DPAD_RIGHT); h.shows("> Films Plus")
        h.ok()
        assertEquals("com.ex.films", shadowOf(h.act).nextStartedActivity.component!!.packageName)
        h.call("desk.hide"); h.wait(300); h.hides("Favoris")
    }

    @Test fun kidsCoverThePageOpenACardAndAGridThenGiveThePageBack(): Unit = Harness().use { h ->
        live(h)
        // The kids overlay covers the Live page: its channels leave the screen while the rows and
        // a greeting built from name show.
        h.call("kids.set", """{"name":"Léa","tabs":[{"id":"home","e":"*","t":"Accueil"},{"id":"films","e":"*","t":"Films"}],"rows":[{"id":"best","t":"Les préférés","items":[{"id":"k1","t":"Nemo"},{"id":"k2","t":"Cars"}]}]}""")
        h.wait(300); h.shows("Coucou Léa !", "Les préférés", "> Nemo", "Cars"); h.hides("Canal Deux")
        h.ok(); h.sent("kopen k1")
        h.call("kids.grid", """{"key":"g1","t":"Tous les films","n":3,"items":[{"id":"a","t":"Alpha"}]}""")
        // The grid reports n 3 titles while only two are loaded, one from 0 and one from 1.
        h.call("kids.gridAdd", """{"key":"g1","from":1,"items":[{"id":"b","t":"Beta"}]}""")
        h.wait(300); h.shows("Tous les films", "3 titres", "> Alpha", "Beta"); h.hides("Les préférés")
        // With 2 of 3 titles loaded, exactly two kgridmore g1 requests must have been sent by this
        // point.
        h.key(KEYCODE_DPAD_RIGHT); assertEquals(2, h.events.count { it == "kgridmore g1" })
        // BACK closes the grid, sends kgridclosed with its key and returns focus to Nemo on the
        // kids home.
        h.key(KEYCODE_BACK); h.wait(300)
        h.sent("kgridclosed g1"); h.shows("> Nemo"); h.hides("Tous les films")
        // off 1 removes the overlay, and the Live page shows again.
        h.call("kids.set", """{"off":1}"""); h.wait(300)
        h.hides("Les préférés"); h.shows("Canal Deux")
    }

    @Test fun messageCardShowsThenHidesByItself(): Unit = Harness().use { h ->
        h.call("message.show", """{"title":"Nouveau film","text":"Ce soir","label":"Info","ms":3000}""")
        h.wait(500); h.shows("INFO", "Nouveau film", "Ce soir")
        // 500 plus 3500 ms of clock passes the 3000 ms lifetime.
        h.wait(3500); h.hides("Nouveau film")
    }

    // ── Hub rules ──

    @Test fun backAsksTheScreenFirstThenPopsItAndFocusReturnsToThePage(): Unit = Harness().use { h ->
        live(h)
        // With deep 1, BACK first asks the screen, sending spseason L1| and leaving it up.
        h.call("open.sportleague", """{"id":"L1","n":"Ligue Test","deep":1}""")
        h.wait(300); h.shows("Ligue Test"); h.hides("Canal Deux")
        h.key(KEYCODE_BACK)
        h.sent("spseason L1|"); h.shows("Ligue Test")
        h.call("update", """{"to":"spl:L1","n":"Ligue Test","deep":0}""")
        // After the update sets deep to 0, BACK pops the screen and focus returns to the current
        // channel on the Live page.
        h.key(KEYCODE_BACK); h.wait(300)
        h.hides("Ligue Test"); h.shows("> Canal Deux")
    }

    @Test fun updateReachesTheScreenOfItsIdEvenUnderAnother(): Unit = Harness().use { h ->
        h.call("show")
        h.call("open.sportleague", """{"id":"L1","n":"Ligue Un"}""")
        h.call("open.sportleague", """{"id":"L2","n":"Ligue Deux"}""")
        // L2 is on top; this update changes the covered L1 screen, while L9 matches no screen and
        // opens nothing.
        h.call("update", """{"to":"spl:L1","n":"Ligue Un","kind":"table","rows":[{"k":"tb","id":"t1","r":1,"n":"Lyon"}]}""")
        h.call("update", """{"to":"spl:L9","n":"Ligue Neuf"}""")
        h.wait(300); h.shows("Ligue Deux"); h.hides("Ligue Un", "Lyon", "Ligue Neuf")
        // Popping L2 reveals L1 with the row it received while covered.
        h.call("pop"); h.wait(300)
        h.shows("Ligue Un", "Lyon"); h.hides("Ligue Deux")
    }

    @Test fun anotherPageHidesTheFirstAndCancelsItsPopup(): Unit = Harness().use { h ->
        settings(h)
        h.call("settings.choice", langs); h.wait(300)
        // Switching page cancels the open popup with scancel; coming back shows the rows without
        // it.
        h.call("page", "live"); h.wait(300)
        h.sent("scancel "); h.hides("Langue", "English")
        h.call("page", "settings"); h.shows("Langue"); h.hides("English")
        // hide removes the hub and the page's rows with it.
        h.call("hide"); h.hides("Langue")
    }

    @Test fun guideCategoriesDrawerClosesOnBackAndSendsThePick(): Unit = Harness().use { h ->
        val now = System.currentTimeMillis()
        tab(h, "guide"); h.call("guide.set", guide)
        h.call("guide.progs", """{"g":"Sport","p":{"g1":[[${now - 600_000},${now + 600_000},"Journal",""]]}}""")
        h.call("focus"); h.wait(300)
        // LEFT from the channels opens the categories drawer with the current group checked and
        // focused.
        h.key(KEYCODE_DPAD_LEFT); h.shows("Catégories", "> ✓  Sport", "Infos")
        // BACK closes the drawer and focus returns to the first channel.
        h.key(KEYCODE_BACK); h.hides("Catégories"); h.shows("> Guide Un")
        // DOWN to Infos then OK sends ggroup with that group and closes the drawer.
        h.key(KEYCODE_DPAD_LEFT); h.key(KEYCODE_DPAD_DOWN); h.ok()
        h.sent("ggroup Infos"); h.hides("Catégories")
    }
}
