/*
 * Drives the front screens (profile picker, login, progress), the dialogs and the sheets that the
 * page sends through front.set, front.dialog and front.sheet, then works them with the remote.
 * Most checks match a multi-line slice of Harness.screen(), so they fix the texts, their drawing
 * order and which of them sit inside the focused view. ok() clears the events before OK so each
 * assertion sees only what that press sent. Several events are expected with an empty payload,
 * which leaves a trailing space after the name.
 */
package tv.brironex.app

import android.graphics.Canvas
import android.graphics.Paint
import android.view.KeyEvent.KEYCODE_B
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DEL
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_7
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NativeHomeFront comme la page le pilote : front.set, front.dialog, front.sheet, puis la télécommande. */
@RunWith(RobolectricTestRunner::class)
class FrontTest {

    /** Texts of the focused view, joined by "|". */
    private fun Harness.focused() = screen().lines().filter { it.startsWith("> ") }.joinToString("|") { it.removePrefix("> ") }

    /** Presses [code] until the focused view shows [label]. */
    private fun Harness.to(code: Int, label: String) {
        // Checks before every press, so nothing is pressed when the label is already focused;
        // after twelve presses without reaching it, the assertion fails and shows the label
        // actually focused.
        repeat(12) { if (focused() == label) return; key(code) }
        assertEquals(label, focused())
    }

    /** OK on the focused view; the events it sends. */
    private fun Harness.ok(): List<String> { events.clear(); key(KEYCODE_DPAD_CENTER); return events.toList() }

    /**
     * A substring check over the whole dump, unlike CardsTest's line match, so one argument can
     * span several lines together with their "> " or two-space markers.
     */
    private fun Harness.shows(vararg t: String) = screen().let { s -> t.forEach { assertTrue("$it absent:\n$s", s.contains(it)) } }

    /**
     * A tab page is shown first so the front screen appears over it; the picker has b as current
     * and an add tile.
     */
    @Test fun profilesPickAddManageAndBack(): Unit = Harness().use { h ->
        h.call("show"); h.call("page", "search"); h.wait(300)
        h.call("front.set", """{"scr":"who","cur":"b","add":1,"profiles":[{"id":"a","name":"léa","kid":1},{"id":"b","name":"Max","emo":"🐱"}]}""")
        // Profile a has no emoji, so its tile shows the upper-cased first letter "L" of "léa" and
        // ENFANT for kid; b's emoji and name are focused because cur is b.
        h.shows("Qui regarde ?\n  L\n  léa\n  ENFANT\n> 🐱\n> Max\n  +\n  Ajouter\n  Gérer les profils")
        // The focus command is expected to put focus back on the current profile.
        h.call("focus")
        assertEquals("🐱|Max", h.focused())
        // fwho carries the picked id, fadd carries "+", and fmanage has an empty payload.
        assertEquals(listOf("fwho b"), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "+|Ajouter")
        assertEquals(listOf("fadd +"), h.ok())
        h.to(KEYCODE_DPAD_DOWN, "Gérer les profils")
        assertEquals(listOf("fmanage "), h.ok())
        // A set with back and a title turns the picker into a "Profils" screen on which Back sends
        // fwback.
        h.call("front.set", """{"scr":"who","back":1,"title":"Profils","profiles":[{"id":"a","name":"léa"}]}""")
        h.shows("Profils\n  L\n  léa\n")
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(listOf("fwback "), h.events)
        // An empty scr hides the front screen.
        h.call("front.set", """{"scr":""}""")
        assertFalse(h.screen().contains("Profils"))
    }

    /**
     * A select field srv with two options and current 1, a text field user, and a secret field
     * pass whose empty value shows its placeholder.
     */
    private val login = """{"scr":"login","title":"Connexion","cancel":1,"demo":1,
        "tabs":[{"id":"x","t":"Xtream","on":1},{"id":"m","t":"M3U"}],
        "fields":[{"id":"srv","label":"Serveur","sel":1,"value":"Un","opts":[["1","Un"],["2","Deux"]],"cur":"1"},
                  {"id":"user","label":"Utilisateur","value":"bob"},{"id":"pass","label":"Mot de passe","secret":1,"value":"","ph":"requis"}]}"""

    /**
     * Labels show upper-cased, and the select field starts focused with a › marker.
     */
    @Test fun loginFieldsSelectAndTextEntry(): Unit = Harness().use { h ->
        h.call("front.set", login)
        h.shows("> SERVEUR\n> Un\n> ›\n  UTILISATEUR\n  bob\n  MOT DE PASSE\n  requis\n")
        // OK on the select field opens its list with a check mark before the current option.
        h.ok()
        h.shows("Serveur\n> ✓\n> Un\n  Deux\n")
        // UP on the first option keeps focus there.
        h.key(KEYCODE_DPAD_UP)
        assertEquals("✓|Un", h.focused())
        h.to(KEYCODE_DPAD_DOWN, "Deux")
        // Picking Deux sends the option's id, 2, and focus returns to the field.
        assertEquals(listOf("fsrv 2"), h.ok())
        assertEquals("SERVEUR|Un|›", h.focused())
        h.to(KEYCODE_DPAD_DOWN, "UTILISATEUR|bob")
        // OK on a text field opens a keyboard with a caret ▏ after the value and focus on key a.
        h.ok()
        h.shows("UTILISATEUR\n  bob▏\n")
        assertEquals("a", h.focused())
        // OK types a, the hardware B key types b twice and DEL removes one of them, which gives
        // bobab.
        h.key(KEYCODE_DPAD_CENTER); h.key(KEYCODE_B); h.key(KEYCODE_B); h.key(KEYCODE_DEL)
        h.shows("bobab▏")
        // OK sits on the keyboard's bottom row to the right of ⇧; it sends fval with the field id
        // and value and returns focus to the field.
        h.to(KEYCODE_DPAD_DOWN, "⇧")
        h.to(KEYCODE_DPAD_RIGHT, "OK")
        assertEquals(listOf("fval user|bobab"), h.ok())
        assertEquals("UTILISATEUR|bobab", h.focused())
        // A fresh set with another user value replaces the shown value while focus stays on that
        // field.
        h.call("front.set", login.replace("\"bob\"", "\"zed\""))
        assertEquals("UTILISATEUR|zed", h.focused())
    }

    /**
     * OK on the tab that is already on sends nothing, while M3U sends ftab m.
     */
    @Test fun loginTabsButtonsBusyAndBack(): Unit = Harness().use { h ->
        h.call("front.set", login)
        h.to(KEYCODE_DPAD_UP, "Xtream")
        assertEquals(emptyList<String>(), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "M3U")
        assertEquals(listOf("ftab m"), h.ok())
        h.to(KEYCODE_DPAD_DOWN, "Se connecter")
        assertEquals(listOf("fsubmit "), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "Annuler")
        assertEquals(listOf("flcancel "), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "Essayer la démo")
        assertEquals(listOf("fdemo "), h.ok())
        h.to(KEYCODE_DPAD_LEFT, "Se connecter")
        // With busy, the submit label becomes "Connexion…", msg is shown, cancel and demo are
        // hidden, and both OK and Back send nothing.
        h.call("front.set", login.replace("\"cancel\":1,\"demo\":1", "\"busy\":1,\"msg\":\"Vérification\""))
        assertEquals("Connexion…", h.focused())
        h.shows("Vérification")
        assertFalse(h.screen().contains("Annuler") || h.screen().contains("démo"))
        assertEquals(emptyList<String>(), h.ok())
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(emptyList<String>(), h.events)
        // Without busy, Back on a login with cancel sends the same flcancel as the Annuler button.
        h.call("front.set", login)
        h.key(KEYCODE_BACK)
        assertEquals(listOf("flcancel "), h.events)
    }

    /**
     * Flattens a view tree depth first, parent before children, so a view can be found by its
     * class name.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The code, the upper-cased chip, the url and the device id all appear as text beside the
     * grid.
     */
    @Test fun loginPhonePanelDrawsQrCodeAndDevice(): Unit = Harness().use { h ->
        h.call("front.set", """{"scr":"login","qr":["101","010","111"],"code":"AB12","chip":"wifi","url":"http://tv/m","devid":"42"}""")
        h.shows("Code  AB12\n  WIFI\n  ou ouvre  http://tv/m\n  NUMÉRO DE L'APPAREIL\n  42\n")
        val qr = views(h.act.window.decorView).first { it.javaClass.simpleName == "Qr" }
        // Draws the Qr view onto a Canvas that only counts drawRect calls.
        fun cells(): Int {
            var n = 0
            qr.draw(object : Canvas() { override fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) { n++ } })
            return n
        }
        // The payload's three rows hold six "1" characters and six rectangles are expected; a
        // login set without qr then draws none.
        assertEquals(6, cells())
        h.call("front.set", """{"scr":"login"}""")
        assertEquals(0, cells())
        assertFalse(h.screen().contains("NUMÉRO"))
    }

    /**
     * pct 42.6 shows rounded as 43 %, and each of the three counters shows – until n arrives.
     */
    @Test fun progressShowsCountersThenButton(): Unit = Harness().use { h ->
        h.call("front.set", """{"scr":"proc","title":"Chargement","pct":42.6}""")
        h.shows("> Chargement\n> 43 %\n> –\n> CHAÎNES\n> –\n> FILMS\n> –\n> SÉRIES\n")
        // With pct 100 and n, the counters fill in order for CHAÎNES, FILMS and SÉRIES, err shows
        // as text and the ok button takes focus; Back is ignored and the screen stays up.
        h.call("front.set", """{"scr":"proc","pct":100,"n":["120","30","8"],"err":"Guide absent","ok":"C'est parti"}""")
        h.shows("100 %\n  120\n  CHAÎNES\n  30\n  FILMS\n  8\n  SÉRIES\n  Guide absent\n> C'est parti\n")
        assertEquals(listOf("fproc "), h.ok())
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(emptyList<String>(), h.events)
        h.shows("C'est parti")
    }

    /**
     * focus picks the starting option apart from cur, which only places the ✓; picking sends
     * fchoice with the option's v and closes the dialog.
     */
    @Test fun choiceAvatarAndCardDialogsReportThePickAndBackCancels(): Unit = Harness().use { h ->
        h.call("front.dialog", """{"kind":"choice","title":"Langue","opts":[{"v":"fr","t":"Français"},{"v":"en","t":"English"},{"v":"de","t":"Deutsch"}],"cur":"fr","focus":"de"}""")
        h.shows("Langue\n  ✓\n  Français\n  English\n> Deutsch\n")
        assertEquals(listOf("fchoice de"), h.ok())
        assertFalse(h.screen().contains("Langue"))
        // Avatar items carry ids only; one RIGHT is expected to move from a2 to a3.
        h.call("front.dialog", """{"kind":"avatar","title":"Avatar","cur":"a2","items":[{"id":"a1"},{"id":"a2"},{"id":"a3"}]}""")
        h.shows("Avatar")
        h.key(KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("favatar a3"), h.ok())
        // The kid option and the other are expected to show different emojis, followed by their
        // title and then s or pill; cur kid starts focused.
        h.call("front.dialog", """{"kind":"cards","kicker":"Nouveau","title":"Quel profil ?","cur":"kid",
            "opts":[{"v":"adult","t":"Adulte","s":"Tout"},{"v":"kid","t":"Enfant","kid":1,"pill":"Sûr"}]}""")
        h.shows("Nouveau\n  Quel profil ?\n  🙂\n  Adulte\n  Tout\n> 🎈\n> Enfant\n> Sûr\n")
        h.key(KEYCODE_DPAD_UP)
        h.to(KEYCODE_DPAD_LEFT, "🙂|Adulte|Tout")
        assertEquals(listOf("fchoice adult"), h.ok())
        // Back on this choice dialog sends fcancel with an empty payload and closes it.
        h.call("front.dialog", """{"kind":"choice","title":"Langue","opts":[{"v":"fr","t":"Français"}]}""")
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(listOf("fcancel "), h.events)
        assertFalse(h.screen().contains("Langue"))
    }

    /**
     * The secret value shows as dots under an Afficher toggle; OK on the toggle shows the text and
     * relabels it Cacher.
     */
    @Test fun textDialogKeyboardShiftSecretAndNumeric(): Unit = Harness().use { h ->
        h.call("front.dialog", """{"kind":"text","title":"Code","hint":"Ton code","value":"ab","secret":1,"ph":"vide"}""")
        h.shows("CODE\n  ••▏\n  Afficher\n  Ton code\n")
        h.to(KEYCODE_DPAD_UP, "Afficher")
        h.ok()
        h.shows("ab▏\n> Cacher\n")
        h.to(KEYCODE_DPAD_DOWN, "OK")
        // Shift sits left of OK on the bottom row; after shift, W is typed upper-case.
        h.to(KEYCODE_DPAD_LEFT, "⇧")
        h.ok()
        h.to(KEYCODE_DPAD_UP, "W")
        h.ok()
        h.shows("abW▏\n")
        h.to(KEYCODE_DPAD_DOWN, "⇧")
        // Vider clears the value, so the placeholder returns.
        h.to(KEYCODE_DPAD_RIGHT, "Vider")
        h.ok()
        h.shows("vide\n")
        // The hardware B is expected to add a lower-case b to the emptied value, giving "ftext b".
        h.key(KEYCODE_B)
        h.to(KEYCODE_DPAD_RIGHT, "OK")
        assertEquals(listOf("ftext b"), h.ok())
        // numeric gives a digit keyboard that starts on 1 and has no shift key; OK types 1 and the
        // hardware 7 adds 7.
        h.call("front.dialog", """{"kind":"text","title":"PIN","numeric":1}""")
        assertEquals("1", h.focused())
        assertFalse(h.screen().contains("⇧"))
        h.key(KEYCODE_DPAD_CENTER); h.key(KEYCODE_7)
        h.to(KEYCODE_DPAD_DOWN, "Vider")
        h.to(KEYCODE_DPAD_RIGHT, "OK")
        assertEquals(listOf("ftext 17"), h.ok())
    }

    /**
     * One block of each kind, the last one without "t"; options and buttons both carry an i, which
     * mbtn reports.
     */
    private val sheet = """{"sid":"s1","kicker":"Réglages","title":"Qualité","blocks":[{"t":"opt","i":0,"s":"Auto","cur":1},
        {"t":"opt","i":1,"s":"HD"},{"t":"bar","v":50},{"t":"kv","k":"Débit","v":"8 Mb/s","ok":1},
        {"t":"msg","id":"m1","k":"alert","label":"Info","when":"hier","title":"Panne","text":"Réparée"},
        {"t":"empty","s":"Rien","sub":"Vide"},{"s":"Note","h":1}],
        "btns":[{"i":5,"s":"Fermer"},{"i":6,"s":"Valider","pri":1}]}"""

    @Test fun sheetBlocksButtonsRepaintInPlaceAndBack(): Unit = Harness().use { h ->
        h.call("front.sheet", sheet)
        h.shows("RÉGLAGES\n  Qualité\n> ✓\n> Auto\n  HD\n  Débit\n  8 Mb/s\n  INFO\n  hier\n  Panne\n  Réparée\n  Rien\n  Vide\n  Note\n  Fermer\n  Valider\n")
        h.to(KEYCODE_DPAD_DOWN, "HD")
        // OK on an option sends mbtn with the sheet id and that option's i.
        assertEquals(listOf("mbtn s1|1"), h.ok())
        // Resending the same sid with a new title repaints in place, so focus stays on HD, and
        // with cur removed no ✓ precedes Auto.
        h.call("front.sheet", sheet.replace("Qualité", "Qualité 2").replace(",\"cur\":1", ""))
        assertEquals("HD", h.focused())
        h.shows("Qualité 2\n  Auto\n> HD\n")
        h.to(KEYCODE_DPAD_DOWN, "Valider")
        assertEquals(listOf("mbtn s1|6"), h.ok())
        // A new sid replaces the sheet, and Back cancels it with that id.
        h.call("front.sheet", sheet.replace("s1", "s2"))
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(listOf("mcancel s2"), h.events)
        assertFalse(h.screen().contains("Qualité"))
        // focus names a button's i, here 6 for Valider.
        h.call("front.sheet", sheet.replace("}]}", "}],\"focus\":6}"))
        assertEquals("Valider", h.focused())
        // off closes the sheet.
        h.call("front.sheet", """{"off":1}""")
        assertFalse(h.screen().contains("Qualité"))
    }

    /**
     * n is the number of dots drawn; OK on a digit sends mpin with that digit.
     */
    @Test fun pinKeysTypedDigitsDeleteAndCancel(): Unit = Harness().use { h ->
        h.call("front.sheet", """{"sid":"p","kind":"pin","title":"Code parental","sub":"4 chiffres","n":1,"cancel":"Retour"}""")
        h.shows("Code parental\n  4 chiffres\n  •\n> 1\n  2\n", "0\n  Effacer\n  Retour\n")
        assertEquals(listOf("mpin 1"), h.ok())
        h.events.clear(); h.key(KEYCODE_7); h.key(KEYCODE_DEL)
        // Hardware digits send the same mpin events, and DEL sends a backspace character.
        assertEquals(listOf("mpin 7", "mpin \b"), h.events)
        // Resetting with n 2 and err draws two dots and the message, with focus back on 1.
        h.call("front.sheet", """{"sid":"p","kind":"pin","title":"Code parental","n":2,"err":"Code faux"}""")
        h.shows("•\n  •\n  Code faux\n> 1\n")
        h.to(KEYCODE_DPAD_DOWN, "Effacer")
        assertEquals(listOf("mpin \b"), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "Retour")
        assertEquals(listOf("mcancel p"), h.ok())
        // Back sends the same mcancel as Retour and closes the sheet.
        h.events.clear(); h.key(KEYCODE_BACK)
        assertEquals(listOf("mcancel p"), h.events)
        assertFalse(h.screen().contains("Code parental"))
    }

    /**
     * kids adds a 🔒, puts ← before 0 in place of Effacer, and shows a Fermer button although no
     * cancel field is given.
     */
    @Test fun kidsPinLayout(): Unit = Harness().use { h ->
        h.call("front.sheet", """{"sid":"k","kind":"pin","kids":1,"title":"Sortie","sub":"Demande à un adulte"}""")
        h.shows("🔒\n  Sortie\n  Demande à un adulte\n> 1\n  2\n  3\n", "9\n  ←\n  0\n  Fermer\n")
        h.events.clear(); h.key(KEYCODE_3); h.key(KEYCODE_DEL)
        assertEquals(listOf("mpin 3", "mpin \b"), h.events)
        h.to(KEYCODE_DPAD_DOWN, "←")
        assertEquals(listOf("mpin \b"), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "0")
        assertEquals(listOf("mpin 0"), h.ok())
        h.to(KEYCODE_DPAD_RIGHT, "Fermer")
        assertEquals(listOf("mcancel k"), h.ok())
    }
}
