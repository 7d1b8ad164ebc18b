/*
 * Tests the terminal layer: printing, wrapping and scrolling on the 40 x 20 grid, backspace
 * editing, centred clipping and the alpha fade of the colours. Most checks drive a real activity
 * through AppDriver. KeyboardInput and Coordinates are tested as plain objects.
 */
package dev.zenbevia.smp.snake.terminal

import dev.zenbevia.smp.snake.AppDriver
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_A
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_BACKSPACE
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_ENTER
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_H
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_I
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_P
import dev.zenbevia.smp.snake.terminal.KeyboardInput.Companion.BUTTON_CODE_X
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the terminal commands rest on: the 40 x 20 Terminal, KeyboardInput and Coordinates. */
@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest {
    @Test
    fun terminalWrapsAtTheLastColumnAndScrollsAtTheLastRow() {
        val app = AppDriver()
        // 40 characters fill row 1, and the 41st wraps to column 0 of row 2.
        app.activity.terminal.printAt("A".repeat(41), 1, 0)
        assertEquals(listOf("A".repeat(40), "A"), listOf(app.row(1), app.row(2).trimEnd()))
        // NEXT falls below row 19, so the whole screen scrolls up one row, moving the earlier rows
        // 1 and 2 to 0 and 1.
        app.activity.terminal.printAt("LAST\nNEXT", 19, 0)
        assertEquals(listOf("A".repeat(40), "A"), listOf(app.row(0), app.row(1).trimEnd()))
        assertEquals(listOf("LAST", "NEXT"), listOf(app.row(18).trimEnd(), app.row(19).trimEnd()))
    }

    @Test
    fun backspaceCrossesALineStartAndStopsAtTheOrigin() {
        val app = AppDriver()
        // The ':' prompt holds column 0, so 39 keys fill row 0 and the cursor lands alone on row
        // 1. The typed letters show up in upper case.
        repeat(39) { app.key("a") }
        app.pass(45 * AppDriver.FRAME_MS)
        assertEquals("\u2588", app.row(1).trimEnd())
        // Backspace at column 0 of row 1 erases the last character of row 0, leaving 38.
        app.key("backspace")
        app.type("")
        assertEquals(":" + "A".repeat(38), app.row(0).trimEnd())
        // The error message is longer than 40 characters and wraps onto row 2.
        assertEquals("Invalid command: " + "A".repeat(38), (app.row(1) + app.row(2)).trimEnd())

        app.activity.terminal.clearScreen()
        // After clearScreen the cursor is at the origin, where backspace erases nothing.
        app.key("backspace")
        app.type("X")
        assertEquals(listOf("X", "Invalid command: X", ":\u2588"), app.screen().take(3).map { it.trimEnd() })
    }

    @Test
    fun printCenteredAtClipsTextWiderThanTheTerminal() {
        val app = AppDriver()
        val text = "0123456789".repeat(5)
        app.activity.terminal.printCenteredAt(text, 5)
        // The start column is (40 - 50) / 2 = -5, so characters 5..44 show and nothing wraps to
        // row 6.
        assertEquals(text.substring(5, 45), app.row(5))
        assertTrue(app.row(6).isBlank())
    }

    @Test
    fun colourFadesFromTheCentreExceptInHighContrast() {
        val app = AppDriver()
        // ushr 24 takes the alpha byte of the ARGB colour.
        fun alpha(row: Int, column: Int) = app.cell(row, column).currentTextColor ushr 24
        assertEquals(listOf(0xFF, 0xAF), listOf(alpha(10, 20), alpha(0, 0)))
        app.type("COLOR HC")
        // High contrast makes all 800 cells fully opaque.
        assertEquals(setOf(0xFF), (0 until 20).flatMap { r -> (0 until 40).map { c -> alpha(r, c) } }.toSet())
        app.type("COLOR W")
        assertEquals(listOf(0xFF, 0xAF), listOf(alpha(10, 20), alpha(0, 0)))
    }

    @Test
    fun keyboardInputDropsKeysUntilAcceptedThenKeepsTypedOrder() {
        val input = KeyboardInput()
        input.put(BUTTON_CODE_A)
        // Keys put before acceptInput(true) are dropped, and next() returns 0 when nothing is
        // queued.
        assertEquals(listOf("", 0), listOf(input.getInput(), input.next()))
        input.acceptInput(true)
        val keys = listOf(BUTTON_CODE_BACKSPACE, BUTTON_CODE_H, BUTTON_CODE_I, BUTTON_CODE_X, BUTTON_CODE_BACKSPACE,
                BUTTON_CODE_P, BUTTON_CODE_ENTER)
        keys.forEach(input::put)
        // The leading backspace erases nothing and the second one removes X.
        assertEquals("HIP", input.getInput())
        assertTrue(input.isEnterPressed)
        // next() still returns every code in put order, backspaces and enter included, and then 0.
        assertEquals(keys + 0, List(keys.size + 1) { input.next() })
        input.clear()
        assertEquals("", input.getInput())
        assertFalse(input.isEnterPressed)
    }

    @Test
    fun coordinatesKeysAreUniqueAndRoundTrip() {
        val keys = HashSet<Int>()
        // Every cell of a 100 x 100 grid must get a distinct key that fromKey turns back into the
        // same column and row.
        for (row in 0 until 100) for (column in 0 until 100) {
            val key = Coordinates(column, row).toKey()
            assertTrue(keys.add(key))
            val back = Coordinates.fromKey(key)
            assertEquals("$column,$row", "${back.column},${back.row}")
        }
    }
}
