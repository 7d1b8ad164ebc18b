/*
 * Plays FREEPLAY through the running activity. play types any setup commands and then PLAY, step
 * waits for the head to move one cell, and go clicks a button and then steps. The checks read the
 * board, the score row, the pause button's drawable, the Vibrator, the session table and
 * PlayGames' leaderboards. A few tests call Snake, Apple, SnakeGameVars or the DAO directly for
 * cases that are hard to reach by playing.
 */
package dev.zenbevia.smp.snake.game

import android.os.Vibrator
import android.widget.ImageButton
import dev.zenbevia.smp.snake.AppDriver
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.R
import dev.zenbevia.smp.snake.database.GameSession
import dev.zenbevia.smp.snake.terminal.Coordinates
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playgames.PlayGames

/** FREEPLAY played through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SnakeGameTest {
    private lateinit var app: AppDriver
    /**
     * Read again on each use, because a new PLAY replaces the game object.
     */
    private val g get() = app.game

    @Before fun start() { app = AppDriver() }

    private fun play(vararg typed: String) = (typed.toList() + "PLAY").forEach(app::type)
    /**
     * Capped at 100 steps, so a game that never ends fails the test instead of hanging.
     */
    private fun untilOver() { var n = 0; while (!g.isGameOver && n++ < 100) app.step() }
    private fun flat() = app.screen().joinToString("")
    private fun icon() = shadowOf(app.activity.findViewById<ImageButton>(R.id.button_pause).drawable).createdFromResId
    private fun vibration() = shadowOf(app.activity.getSystemService(Vibrator::class.java)).pattern?.toList()

    @Test fun playDrawsBoardScoreAndAppleAndTheSnakeStepsRightEverySleepTime() {
        play()
        // The border frames columns 5 to 34 and rows 3 to 16, which are the 14 by 30 play area.
        assertEquals("     ╔${"═".repeat(28)}╗     ", app.row(3))
        assertEquals("     ╚${"═".repeat(28)}╝     ", app.row(16))
        (4..15).forEach { assertEquals("║║", "${app.row(it)[5]}${app.row(it)[34]}") }
        assertTrue(app.row(0), app.row(0).matches(Regex("@ 0 +0 +█ 4")))
        val a = g.apple.location
        assertTrue(a.column in 6..33 && a.row in 4..15)
        assertEquals("@", app.cell(a.row, a.column).text)
        app.step(4)
        // The snake starts with its head at 6,4 heading right, so four steps reach 10,4.
        assertEquals("10,4", app.head())
        // Column 5 is the border, and the four body cells are columns 7 to 10, so a length-4 snake
        // leaves column 6 empty.
        assertEquals("║ ████ ", app.row(4).substring(5, 12))
        app.pass(384)
        assertEquals("10,4", app.head())
        app.pass(32)
        // At difficulty 1 a step takes 400 ms, which is 25 frames. 24 frames (384 ms) after a step
        // the head has not moved, and 2 more frames move it.
        assertEquals("11,4", app.head())
    }

    @Test fun buttonsTurnTheSnakeAndAReversalKeepsItsWayWithVerticalStepsSlower() {
        play()
        val path = listOf("LEFT", "DOWN", "UP", "RIGHT", "UP", "DOWN", "LEFT", "RIGHT").map { app.go(it); app.head() }
        // A reversal is ignored and the snake keeps its heading. LEFT at the start, UP after DOWN
        // and so on each still move one cell the old way.
        assertEquals(listOf("7,4", "7,5", "7,6", "8,6", "8,5", "8,4", "7,4", "6,4"), path)
        assertFalse(g.isGameOver)
        assertEquals(400L, g.sleepTime)
        app.go("DOWN")
        // A vertical heading adds 400 × heightToWidthRatio to the step time.
        assertEquals(400 + (400 * app.activity.terminal.heightToWidthRatio).toLong(), g.sleepTime)
    }

    /** Plays a game steered by [moves] until it ends with "Game Over"; returns the head's last cell. */
    private fun endAt(moves: String): String {
        app.type("PLAY")
        moves.split(" ").filter { it.isNotEmpty() }.forEach(app::go)
        untilOver()
        assertEquals("Game Over", app.row(1).trim())
        return app.head().also { app.press("PAUSE") }
    }

    @Test fun wallsAndItsOwnTailEndTheGame() {
        app.type("DIFFICULTY 5")
        // At difficulty 5, hitting a wall ends the game with the head left on its last cell inside
        // the board.
        assertEquals("6,4", endAt("UP"))
        assertEquals("6,5", endAt("DOWN LEFT"))
        assertEquals("6,15", endAt("DOWN"))
        assertEquals("33,4", endAt(""))
        app.type("LENGTH 5")
        // With length 5, this loop brings the head back onto the snake's own body.
        assertEquals("7,4", endAt("RIGHT RIGHT DOWN LEFT UP"))
    }

    @Test fun eatingAnAppleScoresGrowsSpeedsUpAndVibratesOnlyWhenOn() {
        play("VIBRATION OFF", "DIFFICULTY 2")
        app.appleAhead(); app.step()
        assertEquals(listOf(10, 1, 5), listOf(g.score, g.applesEaten, g.snake.length))
        // At difficulty 2 one apple scores 10 and brings the step time down to 330 ms.
        assertEquals(330L, g.sleepTime)
        assertTrue(app.row(0), app.row(0).matches(Regex("@ 1 +10 +█ 5")))
        assertNull(vibration())
        g.apple.location.set(33, 15)
        // The apple is moved out of the way so five straight steps show the whole length-5 body on
        // row 4.
        app.step(5)
        assertEquals(5, app.row(4).count { it == '█' })
        // MENU ends the game and PAUSE, now showing refresh, returns to the prompt for the next
        // PLAY.
        app.press("MENU"); app.press("PAUSE")
        play("VIBRATION ON")
        app.appleAhead(); app.step()
        assertEquals(listOf(0L, 50L, 50L, 50L), vibration())
    }

    @Test fun appleIsPlacedOffTheSnake() {
        val snake = Snake(4, 10)
        // Every cell from columns 5 to 34 and rows 3 to 16 except 20,10 is filled with body, so
        // 20,10 is the only free cell the apple can take.
        for (c in 5..34) for (r in 3..16) if (c != 20 || r != 10) snake.tailCoordinatesList.add(Coordinates(c, r))
        repeat(3) { assertEquals("20,10", Apple(5).placeApple(Coordinates(5, 3), Coordinates(34, 16), snake).toString()) }
    }

    @Test fun reachingMaxLengthWins() {
        play("LENGTH 9", "MAX 10")
        app.appleAhead(); app.step()
        assertTrue(g.isWinner && g.isGameOver)
        assertEquals("You Win!", app.row(1).trim())
        // A win also switches the pause button to the refresh icon.
        assertEquals(R.drawable.ic_baseline_refresh_50, icon())
    }

    @Test fun pauseResumesMenuEndsAndRefreshReturnsToAClearedPrompt() {
        play()
        assertEquals(R.drawable.ic_baseline_pause_50, icon())
        app.step()
        app.press("PAUSE")
        assertEquals(R.drawable.ic_baseline_play_arrow_50, icon())
        app.press("DOWN")
        app.pass(2000)
        // A direction pressed while paused is dropped: after resuming, the head moves to 8,4 and
        // not down.
        assertEquals("7,4", app.head())
        assertEquals("- Game Paused -", app.row(0).substring(13, 28))
        assertEquals("     ╔", app.row(3).substring(0, 6))
        app.press("PAUSE")
        assertEquals(R.drawable.ic_baseline_pause_50, icon())
        app.step()
        assertEquals("8,4", app.head())
        assertFalse(app.row(0).contains("Paused"))
        app.press("MENU")
        assertTrue(g.isGameOver)
        assertEquals(R.drawable.ic_baseline_refresh_50, icon())
        app.press("PAUSE")
        assertNull(app.activity.snakeGame)
        // Refresh clears the screen and leaves only the prompt.
        assertEquals(listOf(":█") + List(19) { "" }, app.screen().map { it.trim() })
        app.type("PLAY")
        assertEquals(R.drawable.ic_baseline_pause_50, icon())
    }

    @Test fun gameEndStoresTheSessionUpdatesTheHighScoreOnlyWhenBeatenAndSubmitsIt() {
        val dao = MainActivity.database
        play("SIGNIN")
        app.appleAhead(); app.step(); app.press("MENU")
        val s = dao.getAll().single()
        // At difficulty 1 one apple scores 5, and the session stores the live settings and the
        // default player name.
        assertEquals(listOf(5, 1, 5, 50, 1, "player"), listOf(s.score, s.difficulty, s.length, s.maxLength, s.applesEaten, s.playerName))
        assertTrue(s.gameEndTime!! >= s.gameStartTime)
        assertEquals(listOf(5, 5, 1), listOf("highScore", "highScoreLength", "highScoreApples").map { MainActivity.getPreference(it, 0) })
        assertEquals(listOf(5L), PlayGames.leaderboards["FREEPLAY"])
        app.press("PAUSE")
        app.type("HIGHSCORE")
        assertTrue(flat().contains("High score: 5"))
        assertTrue(flat().contains("Snake length: 5"))
        play("LENGTH 6")
        app.appleAhead(); app.step(); app.press("MENU")
        // The second game's score of 5 only ties the high score, so the stored length stays 5.
        assertEquals(5, MainActivity.getPreference("highScoreLength", 0))
        assertEquals(2, dao.getAll().size)
        app.press("PAUSE")
        play(); app.press("MENU")
        // A game ended at once, with no apple eaten, adds no session row.
        assertEquals(2, dao.getAll().size)
    }

    @Test fun playWithAnInvalidSettingPrintsItsErrorAndReturnsToThePrompt() {
        // The commands refuse these values; PLAY checks the live settings again.
        listOf(Triple({ MainActivity.startingLength = 0 }, "LENGTH 4", "Invalid starting length; must be integer value within range 1 - 65."),
                Triple({ MainActivity.maxLength = 76 }, "MAX 50", "Invalid max length; must be integer value within range 10 - 75."),
                Triple({ MainActivity.difficulty = 6 }, "DIFFICULTY 1", "Invalid difficulty; must be integer value within range 1 - 5.")
        ).forEach { (bad, good, message) ->
            app.type("CLEAR")
            bad()
            play()
            assertNull(app.activity.snakeGame)
            // PLAY builds the game with the bad live value, the constructor throws, and
            // readCommands prints the error right under the echo.
            assertTrue(flat(), flat().contains(":PLAY".padEnd(40) + message))
            // The message takes two rows, so the new prompt is on row 3.
            assertEquals(":█", app.row(3).trim())
            app.type(good)
        }
        app.type("PLAY")
        assertFalse(g.isGameOver)
    }

    @Test fun rotationResizesTheTerminalAndKeepsWhatItShows() {
        play()
        app.step(2)
        val shown = app.screen()
        val width = app.cell(0, 0).layoutParams.width
        val activity = app.activity
        app.rotate()
        assertSame(activity, app.activity)
        assertNotEquals(width, app.cell(0, 0).layoutParams.width)
        assertEquals(shown, app.screen())
        app.step()
        // The game keeps running after rotation: two steps put the head at 8,4 and the next step
        // at 9,4.
        assertEquals("9,4", app.head())
        app.rotate()
        assertEquals(width, app.cell(0, 0).layoutParams.width)
    }

    @Test fun gameSessionDaoQueries() {
        val dao = MainActivity.database
        listOf("alice", "bob").forEach { dao.insert(GameSession(null, 1L, 2L, 10, 1, 5, 50, 1, it)) }
        val alice = dao.getAll().single { it.playerName == "alice" }
        assertEquals(listOf(alice), dao.loadById(alice.id!!))
        assertEquals(emptyList<GameSession>(), dao.loadById(999))
        // findAllByName takes a LIKE pattern, so "al%" matches alice.
        assertEquals(listOf(alice), dao.findAllByName("al%"))
        dao.delete(alice)
        assertEquals(listOf("bob"), dao.getAll().map { it.playerName })
    }

    @Test fun timerSpeedsUpToA40msFloorAndVerticalCompensationIsAddedOnceAndRemovedExactly() {
        val v = SnakeGameVars(4, 50, 5)
        v.decrementTimer(); v.decrementTimer()
        // At difficulty 5 two decrements give 161 ms.
        assertEquals(161L, v.sleepTime)
        repeat(300) { v.decrementTimer() }
        assertEquals(40L, v.sleepTime)
        val c = SnakeGameVars(4, 50, 3)
        // Compensation for a ratio of 2.0 adds 300 × 2 = 600 once, so 300 becomes 900. A second
        // "on" changes nothing, and "off" returns exactly to 300.
        listOf(true to 900L, true to 900L, false to 300L, false to 300L).forEach { (on, expected) ->
            c.compensateTimer(on, 2.0)
            assertEquals(expected, c.sleepTime)
        }
    }
}
