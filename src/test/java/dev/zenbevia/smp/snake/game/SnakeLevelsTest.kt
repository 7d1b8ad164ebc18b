/*
 * Tests LEVELS mode through MainActivity, with a fresh AppDriver for each test that types
 * commands, advances frames and reads back screen rows, the head position and saved preferences.
 * assertDesignDrawn() places each design character 3 rows down and 5 columns in. Levels are typed
 * one-based, but designs and the SnakeLevel preference are zero-based, so LEVEL 3 means design 2.
 */
package dev.zenbevia.smp.snake.game

import android.widget.ImageButton
import dev.zenbevia.smp.snake.AppDriver
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playgames.PlayGames

/** LEVELS played through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SnakeLevelsTest {
    private lateinit var app: AppDriver
    private val g get() = app.game

    @Before fun start() { app = AppDriver() }

    /**
     * Extra commands go after MODE LEVELS and before PLAY, which is always typed last.
     */
    private fun play(vararg typed: String) = (listOf("MODE LEVELS") + typed + "PLAY").forEach(app::type)
    /**
     * Each round puts the apple on the cell ahead of the head and steps once, so n apples are
     * eaten in n steps.
     */
    private fun eatAhead(n: Int) = repeat(n) {
        app.appleAhead()
        app.step()
    }

    /** The play area (rows 3..16, columns 5..34) shows design [level] with the snake at its start and the apple. */
    private fun assertDesignDrawn(level: Int) {
        val apple = g.apple.location
        SnakeLevelsDesigns.getLevel(level).forEachIndexed { r, line ->
            val expected = line.mapIndexed { c, ch ->
                when {
                    // Design row 1, column 1 is the snake's start, which is screen cell 6,4 and is
                    // drawn as a block.
                    r == 1 && c == 1 -> '█'
                    r + 3 == apple.row && c + 5 == apple.column -> '@'
                    else -> ch
                }
            }.joinToString("")
            // substring(5, 35) takes exactly the 30 play columns 5..34.
            assertEquals("row ${r + 3}", expected, app.row(r + 3).substring(5, 35))
        }
    }

    @Test fun levelChoosesTheDesignThatPlayDrawsAndApplesAvoidItsObstacles() {
        play("LEVEL 3")
        assertTrue(app.row(0), app.row(0).matches(Regex("@ 0 +0 +█ 4")))
        assertDesignDrawn(2)
        val obstacles = SnakeLevelsDesigns.getObstacleCoordinates(2, app.activity.snakeGame!!.topLeft).map { it.toString() }
        repeat(100) {
            app.activity.snakeGame!!.placeApple()
            assertFalse(g.apple.location.toString() in obstacles)
        }
    }

    @Test fun theSnakeWrapsAtEachEdgeAndAReversalKeepsItsWay() {
        play()
        app.go("LEFT")
        // go() steps once and the LEFT reversal is ignored, so 6,4 moves to 7,4, and 27 more steps
        // reach column 34.
        app.step(27)
        assertEquals("34,4", app.head())
        val path = listOf("RIGHT", "UP", "DOWN", "LEFT", "DOWN", "UP", "RIGHT", "LEFT").map { app.go(it); app.head() }
        // RIGHT wraps 34 to 5. UP reaches row 3. DOWN is ignored, so the snake wraps up to 16.
        // LEFT wraps to 34. DOWN wraps 16 to 3. UP is ignored, giving 4. RIGHT wraps to 5. LEFT is
        // ignored, giving 6.
        assertEquals(listOf("5,4", "5,3", "5,16", "34,16", "34,3", "34,4", "5,4", "6,4"), path)
        assertFalse(g.isGameOver)
    }

    @Test fun anObstacleEndsTheGameAndTheScoreGoesToTheLevelsLeaderboard() {
        // Signing in comes first because PlayGames records scores only while signed in.
        app.type("SIGNIN")
        play()
        eatAhead(1)
        app.step(3)
        app.go("DOWN"); app.step(2)
        // Eating moves 6,4 to 7,4. Three steps reach 10,4, and DOWN plus two steps reach the
        // obstacle at 10,7.
        assertEquals("10,7", app.head())
        assertTrue(g.isGameOver)
        assertEquals("Game Over", app.row(1).trim())
        assertTrue(g.score > 0)
        assertEquals(mapOf("LEVELS" to listOf(g.score.toLong())), PlayGames.leaderboards)
    }

    @Test fun everyTenApplesTheNextLevelIsSavedDrawnAndPausedWithTheSnakeBackAtTheStart() {
        play("LEVEL 2")
        eatAhead(9)
        assertEquals(1, MainActivity.getPreference("SnakeLevel", 0))
        eatAhead(1)
        assertEquals(2, MainActivity.getPreference("SnakeLevel", 0))
        assertDesignDrawn(2)
        assertEquals("6,4", app.head())
        assertTrue(g.isPaused)
        assertEquals(R.drawable.ic_baseline_play_arrow_50,
                shadowOf(app.activity.findViewById<ImageButton>(R.id.button_pause).drawable).createdFromResId)
        app.pass(1000)
        assertEquals("6,4", app.head())
        assertTrue(app.row(0), app.row(0).contains("Level 3 Paused"))
        // The apple is moved off row 4, so the next step only moves the snake.
        g.apple.location.set(33, 15)
        app.press("PAUSE")
        app.step()
        assertEquals("7,4", app.head())
        assertFalse(app.row(0).contains("Paused"))
        // Ten apples on design 2 bring the stored level back to 0. The default of -1 shows that
        // the value was really written.
        eatAhead(10)
        assertEquals(0, MainActivity.getPreference("SnakeLevel", -1))
        assertDesignDrawn(0)
    }

    @Test fun everyDesignHas14RowsOf30CharactersAndAFreeStartRow() {
        repeat(SnakeLevelsDesigns.numberOfLevels()) {
            val design = SnakeLevelsDesigns.getLevel(it)
            assertEquals(14, design.size)
            assertTrue(design.all { row -> row.length == 30 })
            assertTrue(design[1].isBlank())
        }
    }
}
