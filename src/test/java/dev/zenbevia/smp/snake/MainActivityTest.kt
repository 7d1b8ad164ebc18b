package dev.zenbevia.smp.snake

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithThePromptAndAnswersATypedCommand() {
        val app = AppDriver()
        assertEquals(":\u2588", app.row(0).trimEnd())
        app.type("SYSTEM ROWS")
        assertEquals(":SYSTEM ROWS", app.row(0).trimEnd())
        assertEquals("20", app.row(1).trimEnd())
        assertEquals(":\u2588", app.row(2).trimEnd())
    }
}
