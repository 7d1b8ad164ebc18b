package dev.zenbevia.smp.snake

import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.TextView
import dev.zenbevia.smp.snake.database.SMPSnakeDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import playgames.PlayGames
import java.time.Duration

/**
 * Runs MainActivity the way a user does: keys and buttons clicked, time let pass one animation
 * frame at a time, and the terminal's cells read back as text.
 */
class AppDriver {
    companion object {
        const val FRAME_MS = 16L
        val BUTTONS = mapOf("UP" to R.id.button_up, "DOWN" to R.id.button_down, "LEFT" to R.id.button_left,
                "RIGHT" to R.id.button_right, "PAUSE" to R.id.button_pause, "MENU" to R.id.button_menu)

        fun keyName(char: Char): String = when (char) {
            in '0'..'9' -> listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")[char - '0']
            ' ' -> "space"
            '-' -> "hyphen"
            '"' -> "double_quote"
            '(' -> "open_paren"
            ')' -> "closed_paren"
            else -> char.lowercase()
        }
    }

    var controller: ActivityController<MainActivity> = start()
    val activity: MainActivity get() = controller.get()
    val game get() = activity.snakeGame!!.getGame()

    private fun start(): ActivityController<MainActivity> {
        // Each test gets a new application; the stand-in and the database singleton outlive it.
        SMPSnakeDatabase.destroyInstance()
        PlayGames.signOut()
        PlayGames.achievements.clear()
        PlayGames.leaderboards.clear()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        pass(2 * FRAME_MS)
        return started
    }

    /** A new activity, as after the app is closed and opened again. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = start()
    }

    /** Lets ms of time pass, one animation frame per step. */
    fun pass(ms: Long) {
        repeat((ms / FRAME_MS).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
        }
    }

    fun key(name: String) {
        activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
    }

    /** Types a line on the on-screen keyboard, then ENTER, and lets the terminal take each key. */
    fun type(line: String) {
        line.forEach { key(keyName(it)) }
        key("enter")
        pass((line.length + 3) * FRAME_MS)
    }

    fun press(button: String) {
        activity.findViewById<View>(BUTTONS.getValue(button)).performClick()
        pass(FRAME_MS)
    }

    /** The snake's head as "column,row". */
    fun head() = game.snake.headCoordinates.toString()

    /** Lets the snake take n steps; stops early when the game ends. */
    fun step(n: Int = 1) = repeat(n) {
        val start = head()
        var frames = 0
        while (head() == start && !game.isGameOver && frames++ < 100) pass(FRAME_MS)
    }

    /** Clicks a game button and lets the snake take one step. */
    fun go(button: String) { press(button); step() }

    /** Puts the apple on the cell right of the head. */
    fun appleAhead() = game.snake.headCoordinates.let { game.apple.location.set(it.column + 1, it.row) }

    fun rotate() {
        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        controller.configurationChange()
        pass(FRAME_MS)
    }

    fun cell(row: Int, column: Int): TextView =
            activity.findViewById<View>(R.id.terminal).findViewWithTag("char_${row}_${column}")

    fun row(row: Int): String =
            (0 until activity.terminal.columns).joinToString("") { cell(row, it).text.ifEmpty { " " } }

    fun screen(): List<String> = (0 until activity.terminal.rows).map { row(it) }

    fun text(): String = screen().joinToString("\n")
}
