package dev.zenbevia.smp.snake

import dev.zenbevia.smp.snake.terminal.KeyboardInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start command (see README): runs MainActivity under Robolectric and plays the lines of the
 * file named by -Dinput. A text line is typed on the on-screen keyboard, then ENTER; [UP] [DOWN]
 * [LEFT] [RIGHT] [PAUSE] [MENU] click that button; [KEY name] clicks one on-screen key (backspace,
 * enter, space, a, ...); [WAIT ms] lets that much time pass; [ROTATE] turns the device. After each line the terminal's rows are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = AppDriver()
        println(app.text())
        File(System.getProperty("input") ?: error("Give the input file with -Dinput=FILE")).forEachLine { line ->
            val command = line.trim().removePrefix("[").removeSuffix("]")
            val keyName = command.removePrefix("KEY ").trim()
            when {
                !line.trim().startsWith("[") -> app.type(line)
                command in AppDriver.BUTTONS -> app.press(command)
                command.startsWith("KEY ") && KeyboardInput.nameToKeyCode(keyName) != 0 -> {
                    app.key(keyName)
                    app.pass(2 * AppDriver.FRAME_MS)
                }
                command.startsWith("WAIT ") -> app.pass(command.removePrefix("WAIT ").trim().toLong())
                command == "ROTATE" -> app.rotate()
                else -> println("Unknown line: $line")
            }
            println("> $line")
            println(app.text())
        }
    }
}
