/*
 * Drives the command prompt end to end. Each test starts a fresh MainActivity through AppDriver,
 * types commands on the on-screen keyboard and checks three things: the terminal's 40 by 20 cells,
 * the saved preferences and what PlayGames records. ask cuts a command's output from the screen
 * and lines builds the expected text with the same row padding, so most checks compare whole
 * strings. Settings that must persist are checked again after app.restart(), which builds a new
 * activity that reads the saved preferences.
 */
package dev.zenbevia.smp.snake

import android.os.Vibrator
import dev.zenbevia.smp.snake.game.SnakeLevelsDesigns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playgames.PlayGames
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The terminal commands, typed on the on-screen keyboard of the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TerminalCommandsTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own AppDriver.
     * AppDriver's start clears the database instance and PlayGames' sign-in, achievements and
     * leaderboards.
     */
    private val app = AppDriver()
    /**
     * The idle prompt as it appears on screen: a colon followed by the full-block cursor.
     */
    private val caret = ":\u2588"

    /** Types line; returns the rows printed between its echo and the next prompt, run together. */
    private fun ask(line: String): String {
        app.type(line)
        val rows = app.screen()
        // Output starts one row after the last echo of the line and ends before the last non-blank
        // row, which is the new prompt. For ":HELP", text rows and then ":█", only the text rows
        // are kept. When the command prints nothing, both indexes meet and the result is "".
        return rows.subList(rows.indexOfLast { it.trimEnd() == ":$line" } + 1, rows.indexOfLast { it.isNotBlank() })
                .joinToString("")
    }

    /** The same lines as the terminal shows them: each wraps at 40 columns and ends its last row. */
    private fun lines(vararg lines: String) = lines.joinToString("") { it.padEnd((it.length / 40 + 1) * 40) }

    /**
     * -1 marks a key that was never saved, because every real value in these tests is 0 or more.
     */
    private fun pref(key: String) = MainActivity.getPreference(key, -1)
    private fun prefText(key: String) = MainActivity.getPreference(key, "")
    private fun cells() = (0 until 20).flatMap { r -> (0 until 40).map { c -> app.cell(r, c) } }
    /**
     * Collected into a set, so a single entry means every cell uses the same font.
     */
    private fun fonts() = cells().map { shadowOf(it.typeface).fontDescription.familyName }.toSet()
    /**
     * Masks off the alpha byte, so only the RGB value is compared.
     */
    private fun colors() = cells().map { it.currentTextColor and 0xFFFFFF }.toSet()
    private fun logsOf(line: String): List<String> {
        // Cleared first, so only the logs from this command's PlayGames calls are returned.
        ShadowLog.clear()
        app.type(line)
        return ShadowLog.getLogsForTag("PlayGames").map { it.msg }
    }

    @Test
    fun promptEchoesTypedKeysBackspaceErasesEnterRuns() {
        assertEquals(caret, app.row(0).trimEnd())
        "SYSX".forEach { app.key(AppDriver.keyName(it)) }
        // Keys are queued by the clicks and taken by the terminal one frame at a time, so time
        // must pass before the echo shows.
        app.pass(100)
        assertEquals(":SYSX\u2588", app.row(0).trimEnd())
        app.key("backspace")
        app.pass(50)
        assertEquals(":SYS\u2588", app.row(0).trimEnd())
        // The typed text completes "SYS ROWS", which prints the row count, 20.
        app.type(" ROWS")
        assertEquals(listOf(":SYS ROWS", "20", caret), app.screen().take(3).map { it.trimEnd() })
    }

    @Test
    fun helpOverviewEveryTopicAndUnknownTopic() {
        // Each topic check only tests the first words, which is enough to show that the right
        // topic was chosen.
        assertTrue(ask("HELP").startsWith(lines("Available commands are:")))
        mapOf("HELP" to "Display general help", "GAME" to "View or change game settings.",
                "SETTINGS" to "View or change terminal settings.", "PLAY" to "Play the selected",
                "NAME" to "Set player name.", "HIGHSCORE" to "View local high score.",
                "CLEARHIGHSCORES" to "Clear local high score.", "MODE" to "View or change the current game mode.",
                "LEVEL" to "View or change the current level.", "LENGTH" to "Set the starting snake length",
                "MAX" to "Set the maximum snake length", "DIFFICULTY" to "Change the game's difficulty",
                "FONT" to "Change terminal font.", "COLOR" to "Change terminal text color.",
                "SIGNIN" to "Sign in to", "SIGNOUT" to "Sign out from", "VIBRATION" to "Turn vibration",
                "LEADERBOARDS" to "View Google Play Games leaderboard", "ACHIEVEMENTS" to "View Google Play Games achievements."
        ).forEach { (topic, first) -> assertTrue(topic, ask("HELP $topic").startsWith(first)) }
        // The one-letter forms G and S are accepted as the GAME and SETTINGS topics.
        assertTrue(lines(" - MODE (game mode)") in ask("HELP G"))
        assertTrue(lines(" - COLOR (text color)") in ask("HELP S"))
        assertEquals(lines("Invalid command; type \"HELP\" for a list of available commands."), ask("HELP XYZ"))
    }

    @Test
    fun gameHelpBySignInSubCommandsAndInvalidArgument() {
        val signedOut = listOf(" - SIGNIN (Google Play)", " - NAME [NAME]", " - HIGHSCORE (local)")
        val signedIn = listOf(" - SIGNOUT (Google Play)", " - LEADERBOARDS", " - ACHIEVEMENTS")
        var help = ask("GAME")
        // The GAME listing changes with sign-in. It shows SIGNIN, NAME and HIGHSCORE when signed
        // out, and SIGNOUT, LEADERBOARDS and ACHIEVEMENTS when signed in.
        assertTrue(signedOut.all { lines(it) in help } && signedIn.none { lines(it) in help })
        // Signing in directly through PlayGames is enough, because the help reads
        // PlayGames.isSignedIn when it is shown.
        PlayGames.signIn()
        help = ask("G")
        assertTrue(signedIn.all { lines(it) in help } && signedOut.none { lines(it) in help })
        PlayGames.signOut()
        // The sub-commands also take short forms: MODE L, LVL, L, M, D, N, HS, IN and OUT.
        listOf("GAME MODE L" to "Game mode: LEVELS", "GAME LVL 2" to "Current level: 2",
                "GAME L 6" to "Starting snake length set to: 6", "GAME M 60" to "Maximum snake length set to: 60",
                "GAME D 3" to "Game difficulty set to: 3", "GAME N BOB" to "Name set to: BOB",
                "GAME HS" to "No high score recorded.", "GAME IN" to "Signed in requested.",
                "GAME OUT" to "You are now signed out.", "GAME XYZ" to "Invalid GAME argument."
        ).forEach { (line, out) -> assertEquals(line, lines(out), ask(line)) }
    }

    @Test
    fun settingsHelpSubCommandsAndInvalidArgument() {
        assertTrue(lines(" - COLOR (text color)", " - FONT (terminal font)", " - VIBRATION") in ask("SETTINGS"))
        listOf("SETTINGS C GREEN" to "Terminal color: GREEN", "S F MONO" to "Terminal font: MONOSPACE",
                "SETTINGS V OFF" to "Vibration is now OFF", "SETTINGS XYZ" to "Invalid SETTINGS argument."
        ).forEach { (line, out) -> assertEquals(line, lines(out), ask(line)) }
        app.type("SETTINGS DISPLAYTEST")
        // DISPLAYTEST fills at least the top row with block characters.
        assertEquals("\u2588".repeat(40), app.row(0))
    }

    @Test
    fun modeShowsAndChangesAndRejectsAnInvalidMode() {
        assertEquals(lines("Game mode: FREEPLAY"), ask("MODE"))
        // Both the MODE forms and the bare LEVELS and FREEPLAY commands save gameMode as 0 or 1.
        listOf("MODE L" to 1, "MODE F" to 0, "LEVELS" to 1, "FREEPLAY" to 0, "MODE LEVELS" to 1).forEach { (line, mode) ->
            assertEquals(line, lines("Game mode: " + listOf("FREEPLAY", "LEVELS")[mode]), ask(line))
            assertEquals(line, mode, pref("gameMode"))
        }
        assertEquals(lines("Game mode: LEVELS"), ask("MODE"))
        assertEquals(lines("Invalid game mode; available modes are FREEPLAY and LEVELS."), ask("MODE X"))
        // A rejected mode leaves the saved value as it was.
        assertEquals(1, pref("gameMode"))
    }

    @Test
    fun levelShowsSetsAndRejectsOutOfRangeOrText() {
        // The designs list holds three entries, so max is 3 here.
        val max = SnakeLevelsDesigns.numberOfLevels()
        assertEquals(lines("Current level: 1"), ask("LEVEL"))
        assertEquals(lines("Current level: $max"), ask("LEVEL $max"))
        // Levels are shown counting from 1 but saved counting from 0, so LEVEL 3 saves 2.
        assertEquals(max - 1, pref("SnakeLevel"))
        assertEquals(lines("Current level: $max"), ask("LVL"))
        assertEquals(lines("Invalid level; min level is 1."), ask("LEVEL 0"))
        assertEquals(lines("Invalid level; max level is $max."), ask("LEVEL ${max + 1}"))
        // A number too large for an Int gets the out-of-range message rather than the
        // not-an-integer one.
        assertEquals(lines("Invalid level; max level is $max."), ask("LEVEL 99999999999"))
        assertEquals(lines("Invalid level; must be integer value."), ask("LEVEL X"))
        assertEquals(max - 1, pref("SnakeLevel"))
    }

    @Test
    fun lengthMaxDifficultySetLiveAndSavedRejectNonIntegersAndOutOfRange() {
        listOf(Setting("LENGTH", "Starting snake length", "starting length", "startingLength", 7, 1..65) { MainActivity.startingLength },
                Setting("MAX", "Maximum snake length", "maximum length", "maxLength", 60, 10..75) { MainActivity.maxLength },
                Setting("DIFFICULTY", "Game difficulty", "difficulty", "difficulty", 3, 1..5) { MainActivity.difficulty }
        ).forEach { (cmd, what, name, key, n, range, live) ->
            assertEquals(lines("$what set to: $n"), ask("$cmd $n"))
            assertEquals(lines("$what currently set to: $n"), ask(cmd))
            // A negative value is rejected as not an integer, while range.first - 1 (0 for LENGTH)
            // gets the range message.
            assertEquals(lines("Invalid $name; must be integer value."), ask("$cmd -1"))
            for (out in listOf(range.first - 1, range.last + 1, "99999999999"))
                assertEquals(lines("Invalid $name; must be integer value within range ${range.first} - ${range.last}."), ask("$cmd $out"))
            // Both the companion's live value and the saved preference must equal n after the
            // rejected inputs.
            assertEquals(listOf(n, n), listOf(live(), pref(key)))
        }
        // A new process starts from the companion's defaults; onCreate reads the saved values.
        MainActivity.startingLength = 4; MainActivity.maxLength = 50; MainActivity.difficulty = 1
        app.restart()
        assertEquals(listOf(7, 60, 3), listOf(MainActivity.startingLength, MainActivity.maxLength, MainActivity.difficulty))
    }

    @Test
    fun nameShowsSetsRejectsTooLongAndWhileSignedIn() {
        assertEquals(lines("Player name: player"), ask("NAME"))
        assertEquals(lines("Name set to: BOB"), ask("NAME BOB"))
        assertEquals(lines("Player name: BOB"), ask("N"))
        // Sixteen characters are rejected; the message says names must be fewer than 15.
        assertEquals(lines("Player name too long; name must be fewer than 15 characters."), ask("NAME " + "A".repeat(16)))
        app.type("SIGNIN")
        // Once signed in, NAME refuses to change the name, and the saved name stays BOB.
        assertEquals(lines("You are signed in to Google Play and cannot set a local player name."), ask("N ANN"))
        assertEquals("BOB", prefText("playerName"))
    }

    @Test
    fun highScoreShownAndCleared() {
        assertEquals(lines("No high score recorded."), ask("HIGHSCORE"))
        val date = 1_625_000_000_000L
        // The high score is seeded straight into preferences; HIGHSCORE only reads it.
        mapOf("highScore" to 120, "highScoreDifficulty" to 3, "highScoreLength" to 12, "highScoreApples" to 8)
                .forEach { (key, value) -> MainActivity.setPreference(key, value) }
        MainActivity.setPreference("highScoreDate", date)
        MainActivity.setPreference("highScoreName", "ANN")
        // Formatted with the default locale, the same way the command shows the date.
        val shown = "Date: " + SimpleDateFormat("d MMM yyyy h:mm a", Locale.getDefault()).format(Date(date))
        assertEquals(lines("High score: 120", shown, "Game difficulty: 3", "Apples eaten: 8", "Snake length: 12",
                "Player: ANN"), ask("HS"))
        // CLEARHIGHSCORES prints nothing and sets every high score key to 0. A score of 0 then
        // shows as no high score.
        assertEquals("", ask("CLEARHIGHSCORES"))
        assertEquals(listOf(0, 0, 0, 0), listOf("highScore", "highScoreDifficulty", "highScoreLength", "highScoreApples").map(::pref))
        assertEquals(0L, MainActivity.getPreference("highScoreDate", -1L))
        assertEquals(lines("No high score recorded."), ask("HS"))
    }

    @Test
    fun colorColoursEveryCellIsSavedAndRejectsAnInvalidColour() {
        assertEquals(lines("Terminal color: AMBER"), ask("COLOR"))
        // AMBER, 0xFCB31A, is the default color for every cell.
        assertEquals(setOf(0xFCB31A), colors())
        assertEquals(lines("Terminal color: GREEN"), ask("COLOR GREEN"))
        assertEquals(setOf(0x1AC212), colors())
        assertEquals("GREEN", prefText("terminalColor"))
        assertEquals(lines("Invalid terminal color; available colors are GREEN, AMBER, WHITE, and HIGHCONTRAST."), ask("C PINK"))
        app.restart()
        // After a restart the saved GREEN is applied to every cell before any command runs.
        assertEquals(setOf(0x1AC212), colors())
        assertEquals(lines("Terminal color: GREEN"), ask("C"))
    }

    @Test
    fun fontFortySegmentIsAppliedSavedAndAnInvalidFontRejected() {
        assertEquals(lines("Terminal font: MONOSPACE"), ask("FONT"))
        assertEquals(lines("Terminal font: FORTYSEGMENT"), ask("FONT FORTYSEGMENT"))
        assertEquals(setOf("res/font/forty_segment_lcd.ttf"), fonts())
        assertEquals("FORTYSEGMENT", prefText("terminalFont"))
        app.restart()
        assertEquals(setOf("res/font/forty_segment_lcd.ttf"), fonts())
        // Under FORTYSEGMENT the prompt shows § where the block cursor would be.
        assertEquals(":\u00A7", app.row(0).trimEnd())
        assertEquals(lines("Terminal font: MONOSPACE"), ask("F MONO"))
        assertEquals(setOf("monospace"), fonts())
        assertEquals(lines("Invalid terminal font; available fonts are MONOSPACE and FORTYSEGMENT."), ask("FONT COMIC"))
        assertEquals("MONOSPACE", prefText("terminalFont"))
    }

    @Test
    fun vibrationShowsTurnsOffAndOnAndRejectsAnInvalidValue() {
        val vibrator = shadowOf(app.activity.getSystemService(Vibrator::class.java))
        assertEquals(lines("Vibration is ON"), ask("VIBRATION"))
        assertEquals(lines("Vibration is now OFF"), ask("VIBRATION OFF"))
        assertEquals(0, pref("vibration"))
        assertEquals(lines("Vibration is OFF"), ask("V"))
        // With vibration OFF, vibratePhone returns early and the Vibrator records no pattern.
        MainActivity.vibratePhone()
        assertNull(vibrator.pattern)
        // A rejected value leaves vibration saved as 0.
        assertEquals(lines("Invalid vibration setting; must be either ON or OFF."), ask("V 2"))
        assertEquals(0, pref("vibration"))
        assertEquals(lines("Vibration is now ON"), ask("VIBRATION ON"))
        assertEquals(1, pref("vibration"))
        // Turning vibration back on leaves the default pattern, 0 then 200 ms, recorded and played
        // once.
        assertEquals(listOf(0L, 200L), vibrator.pattern.toList())
        assertEquals(-1, vibrator.repeat)
    }

    @Test
    fun playGamesSignInLeaderboardsAndAchievements() {
        // Signed out, CLEAR unlocks nothing, which the next check confirms.
        app.type("CLEAR")
        assertTrue(PlayGames.achievements.isEmpty())
        assertEquals(lines("Signed in requested."), ask("SIGNIN"))
        assertTrue(PlayGames.isSignedIn)
        // While signed in, each of these commands unlocks Leet Haxor.
        for (line in listOf("DISPLAYTEST", "SYSTEM ROWS", "CLEARHIGHSCORES", "CLEAR")) {
            PlayGames.achievements.clear()
            app.type(line)
            assertEquals(line, setOf(MainActivity.ACHIEVEMENT_LEET_HAXOR), PlayGames.achievements)
        }
        app.type("EASTEREGG")
        assertTrue(MainActivity.ACHIEVEMENT_EASTER_EGG in PlayGames.achievements)
        assertEquals(listOf("Achievements: Leet Haxor, Found the Easter Egg"), logsOf("ACHIEVEMENTS"))
        PlayGames.submitScore("FREEPLAY", 50)
        PlayGames.submitScore("LEVELS", 70)
        // LEADERBOARDS with a mode shows only that board, GAME LB is the same command, and ALL
        // shows both boards.
        assertEquals(listOf("Leaderboard FREEPLAY: [50]"), logsOf("LEADERBOARDS FREEPLAY"))
        assertEquals(listOf("Leaderboard LEVELS: [70]"), logsOf("GAME LB LEVELS"))
        assertEquals(listOf("Leaderboard FREEPLAY: [50]", "Leaderboard LEVELS: [70]"), logsOf("LB ALL"))
        app.type("MODE L")
        // With no argument the board for the current game mode is shown, here LEVELS after MODE L.
        assertEquals(listOf("Leaderboard LEVELS: [70]"), logsOf("LB"))
        assertEquals(lines("You are now signed out."), ask("SIGNOUT"))
        assertFalse(PlayGames.isSignedIn)
        PlayGames.achievements.clear()
        // Signed out, EASTEREGG prints its art but unlocks nothing.
        app.type("EASTEREGG")
        assertTrue(PlayGames.achievements.isEmpty())
    }

    @Test
    fun clearEasterEggSystemAndDisplayTest() {
        app.type("HELP")
        app.type("CLEAR")
        // CLEAR leaves only the prompt on the top row.
        assertEquals(listOf(caret) + List(19) { "" }, app.screen().map { it.trimEnd() })
        val art = listOf("|\\   /|", " \\|_|/ ", " /. .\\ ", "=\\_T_/=", " (>o<) ")
        // Each art row is indented by 17 spaces.
        assertEquals(lines(*art.map { " ".repeat(17) + it }.toTypedArray()), ask("EASTEREGG"))
        val display = app.activity.resources.displayMetrics
        listOf("SYSTEM VERSION" to "0.8.3", "SYS COLUMNS" to "40", "SYSTEM ROWS" to "20",
                "SYSTEM DISPLAYHEIGHT" to "${display.heightPixels}", "SYSTEM DISPLAYWIDTH" to "${display.widthPixels}",
                "SYSTEM XYZ" to "Invalid SYSTEM argument.", "SYSTEM" to "Invalid SYSTEM argument."
        ).forEach { (line, out) -> assertEquals(line, lines(out), ask(line)) }
        app.type("DISPLAYTEST")
        assertEquals(List(19) { "\u2588".repeat(40) }, app.screen().take(19))
        // Only the first 38 cells of the last row are checked.
        assertTrue(app.row(19).startsWith("\u2588".repeat(38)))
    }

    @Test
    fun unknownCommandIsNamedAndAnEmptyLinePromptsAgain() {
        app.type("FOO")
        app.type("")
        // The unknown word is echoed back in the error, and an empty line echoes ":" and then
        // prompts again.
        assertEquals(listOf(":FOO", "Invalid command: FOO", ":", caret, ""), app.screen().take(5).map { it.trimEnd() })
    }
}

/** A game setting command: its name, the words of its messages, its preference and its live value. */
private data class Setting(val cmd: String, val what: String, val name: String, val key: String, val n: Int,
        val range: IntRange, val live: () -> Int)
