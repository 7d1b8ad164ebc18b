/*
 * Turns one line of terminal input into an action and prints the result to the terminal.
 * processInput splits the line on single spaces and matches the first word against fixed
 * upper-case command names and their short aliases. The GAME and SETTINGS groups then re-dispatch
 * on the second word to the same handlers, passing index 2 instead of 1. Each handler reads or
 * writes MainActivity preferences and live fields, prints feedback, and sets terminal.status to 0
 * for success or 1 for an error. Only PLAY returns a non-null value, the stored game mode, so the
 * caller can tell a game start from an ordinary command.
 */
package dev.zenbevia.smp.snake.terminal

import android.graphics.Typeface
import android.os.Build
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.R
import dev.zenbevia.smp.snake.game.SnakeLevelsDesigns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Methods that process commands for the Terminal. Each method takes an input array of strings and an index pointer and
 * performs its assigned function. The index allows for parameters.
 */
class TerminalCommands {
    /**
     * All handlers are stateless functions on the companion. Everything they change lives in the
     * Terminal passed in or in MainActivity's static fields and preferences.
     */
    companion object {

        /**
         * Returns null for every command except PLAY, which returns the stored gameMode
         * preference. Matching is exact and case-sensitive, so "help" falls into the
         * invalid-command branch unless the input is upper-cased before it reaches this point.
         */
        fun processInput(terminal: Terminal): Int? {
            // split(" ") keeps empty tokens. "GAME  MODE" with two spaces gives ["GAME", "",
            // "MODE"], and the handlers treat that empty second token the same as a missing one.
            // An empty line gives [""], so args[0] always exists.
            val args = terminal.keyboardInput.getInput().split(" ")

            // Top-level aliases use parameter index 1; the same handlers reached through GAME or
            // SETTINGS use index 2. Both forms therefore share one validation path.
            return when (args[0]) {

                "HELP", "H"  -> printHelp(args, terminal)
                "GAME", "G"  -> game(args, terminal)

                "PLAY", "P" -> playGame(terminal)

                "NAME", "N" -> name(args, 1, terminal)
                "HIGHSCORE", "HS" -> highScore(terminal)
                "CLEARHIGHSCORES", "CHS" -> clearHighScores(terminal)

                "MODE" -> mode(args, 1, terminal)
                "FREEPLAY" -> changeGameMode(args[0], terminal) // 0

                "LEVELS" -> changeGameMode(args[0], terminal) // 1
                "LEVEL", "LVL" -> level(args, 1, terminal)

                "LENGTH", "L" -> length(args, 1, terminal)
                "MAX", "M" -> max(args, 1, terminal)

                "DIFFICULTY", "D" -> difficulty(args, 1, terminal)

                "SETTINGS", "S" -> settings(args, terminal)
                "FONT", "F" -> font(args, 1, terminal)
                "COLOR", "C" -> color(args, 1, terminal)
                "VIBRATION", "V" -> vibration(args, 1, terminal)
                "SIGNIN", "IN" -> signIn(terminal)
                "SIGNOUT", "OUT" -> signOut(terminal)
                "LEADERBOARDS", "LB" -> leaderboards(args, 1, terminal)
                "ACHIEVEMENTS", "A" -> achievements(terminal)

                "CLEAR", "CLS", "CLR" -> clear(terminal)

                "DISPLAYTEST" -> displayTest(terminal)
                "EASTEREGG" -> easterEgg(terminal)

                "SYSTEM", "SYS" -> systemCmd(args, terminal)

                "" -> {
                    // A blank line is not an error: status stays 0 and nothing is printed.
                    terminal.status = 0
                    null
                }
                else -> {
                    // Unknown first words are echoed back and flagged with status 1; the return
                    // value is still null.
                    terminal.println("Invalid command: " + args[0])
                    terminal.status = 1
                    null
                }
            }
        }

        /**
         * Handles "GAME <sub> [value]". A missing or empty second word prints the game help list;
         * an unknown one is an error.
         */
        private fun game(inArray: List<String>, terminal: Terminal): Int? {
            // getOrNull avoids an index exception when only "GAME" was typed.
            val arg1 = inArray.getOrNull(1)
            if (arg1 != null) {
                if (arg1.isNotEmpty()) {
                    // Each branch returns the handler's own result. Those handlers set their own
                    // status, so nothing is assigned after the when.
                    return when (arg1) {
                        "MODE" -> mode(inArray, 2, terminal)

                        "LEVEL" -> level(inArray, 2, terminal)
                        "LVL" -> level(inArray, 2, terminal)

                        "LENGTH", "L" -> length(inArray, 2, terminal)
                        "MAX", "M" -> max(inArray, 2, terminal)

                        "DIFFICULTY", "D" -> difficulty(inArray, 2, terminal)

                        "HIGHSCORE", "HS" -> highScore(terminal)
                        "CLEARHIGHSCORES", "CHS" -> clearHighScores(terminal)
                        "NAME" -> name(inArray, 2, terminal)
                        "N" -> name(inArray, 2, terminal)

                        "SIGNOUT", "OUT" -> signOut(terminal)
                        "SIGNIN", "IN" -> signIn(terminal)
                        "LEADERBOARDS", "LB" -> leaderboards(inArray, 2, terminal)
                        "ACHIEVEMENTS", "A" -> achievements(terminal)
                        else -> {
                            terminal.println("Invalid GAME argument.")
                            terminal.status = 1
                            return null
                        }
                    }
                }
            }
            // printGameHelp never sets status, so it is set to 0 here before the help list is
            // printed.
            terminal.status = 0
            return printGameHelp(terminal)
        }

        /**
         * Shows or sets the starting snake length, accepted range 1 to 65 inclusive. A missing or
         * empty parameter only prints the current value.
         */
        private fun length(inArray: List<String>, index: Int, terminal: Terminal): Int? {

            // The index is 1 for "LENGTH 5" and 2 for "GAME LENGTH 5"; either way the value is the
            // token at that position.
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // The isNotEmpty check above matters here: all() is true for an empty string.
                    // Digits only means a leading minus sign is rejected; a digit string too long
                    // for an Int reads as Int.MAX_VALUE, so it fails the range check below.
                    val num = arg.all { Character.isDigit(it) }
                    if (num) {
                        val length = arg.toIntOrNull() ?: Int.MAX_VALUE
                        if (length < 1 || length > 65) {
                            terminal.println("Invalid starting length; must be integer value within range 1 - 65.")
                            terminal.status = 1
                            return null
                        }
                        // The live field is updated before the preference, so the next game
                        // started in this session uses the new value without reading preferences
                        // again.
                        MainActivity.startingLength = length
                        MainActivity.setPreference("startingLength", length)

                        terminal.println("Starting snake length set to: $length")
                        terminal.status = 0
                        return null
                    } else {
                        terminal.println("Invalid starting length; must be integer value.")
                        terminal.status = 1
                        return null
                    }
                }
            }
            // Reached when the parameter is absent or empty; it reports
            // MainActivity.startingLength, the live field, rather than the stored preference.
            terminal.println("Starting snake length currently set to: "+MainActivity.startingLength)
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the maximum snake length, accepted range 10 to 75 inclusive. For example
         * "MAX 9" fails the lower bound and "MAX 75" is stored.
         */
        private fun max(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // Same digit-only and range rule as LENGTH: no sign is accepted, and the value
                    // goes to both the live field and the preference.
                    val num = arg.all { Character.isDigit(it) }
                    if (num) {
                        val length = arg.toIntOrNull() ?: Int.MAX_VALUE
                        if (length < 10 || length > 75) {
                            terminal.println("Invalid maximum length; must be integer value within range 10 - 75.")
                            terminal.status = 1
                            return null
                        }
                        // Stored under the key "maxLength" and mirrored in MainActivity.maxLength,
                        // following the same order as the starting length.
                        MainActivity.maxLength = length
                        MainActivity.setPreference("maxLength", length)

                        terminal.println("Maximum snake length set to: $length")
                        terminal.status = 0
                        return null
                    } else {
                        terminal.println("Invalid maximum length; must be integer value.")
                        terminal.status = 1
                        return null
                    }
                }
            }
            terminal.println("Maximum snake length currently set to: "+MainActivity.maxLength)
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the game difficulty, accepted range 1 to 5. "D 3" stores 3, while "D 6"
         * and "D -1" are rejected, the latter because the minus sign fails the digit check.
         */
        private fun difficulty(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // Same digit-only and range rule as LENGTH. On success this branch falls
                    // through to the shared return below instead of returning here.
                    val num = arg.all { Character.isDigit(it) }
                    if (num) {
                        val difficulty = arg.toIntOrNull() ?: Int.MAX_VALUE
                        if (difficulty < 1 || difficulty > 5) {
                            terminal.println("Invalid difficulty; must be integer value within range 1 - 5.")
                            terminal.status = 1
                            return null
                        }
                        // Written to both the live field and the "difficulty" preference before
                        // the confirmation is printed.
                        MainActivity.difficulty = difficulty
                        MainActivity.setPreference("difficulty", difficulty)

                        terminal.println("Game difficulty set to: $difficulty")
                        terminal.status = 0
                    } else {
                        terminal.println("Invalid difficulty; must be integer value.")
                        terminal.status = 1
                        return null
                    }
                } else {
                    terminal.println("Game difficulty currently set to: "+MainActivity.difficulty)
                    terminal.status = 0
                }
            } else {
                terminal.println("Game difficulty currently set to: "+MainActivity.difficulty)
                terminal.status = 0
            }
            // Every path that reaches this point, whether it set a value or only showed the
            // current one, ends with status 0. Error paths return earlier with status 1.
            terminal.status = 0
            return null
        }

        /**
         * Prints the locally stored high score record, reading each part from its own preference
         * key with zero or "player" as defaults.
         */
        private fun highScore(terminal: Terminal): Int? {
            val highScore = MainActivity.getPreference("highScore", 0)
            val highScoreDifficulty = MainActivity.getPreference("highScoreDifficulty", 0)
            val highScoreLength = MainActivity.getPreference("highScoreLength", 0)
            val highScoreApples = MainActivity.getPreference("highScoreApples", 0)
            // The date is read as a Long, holding epoch milliseconds for java.util.Date below.
            val highScoreDate = MainActivity.getPreference("highScoreDate", 0L)
            val highScoreName = MainActivity.getPreference("highScoreName", "player")

            // A stored score of 0 counts as no record. This is also the state clearHighScores
            // leaves behind, so the other fields are not printed after a clear.
            if (highScore == 0) {
                terminal.println("No high score recorded.")
            } else {
                // The pattern is built in the device's default locale, so month names and the
                // AM/PM marker follow the system language.
                val format = SimpleDateFormat("d MMM yyyy h:mm a", Locale.getDefault())
                val date = Date(highScoreDate)

                terminal.println("High score: $highScore")
                terminal.println("Date: " + format.format(date))
                terminal.println("Game difficulty: $highScoreDifficulty")
                terminal.println("Apples eaten: $highScoreApples")
                terminal.println("Snake length: $highScoreLength")
                terminal.println("Player: $highScoreName")
            }
            terminal.status = 0
            return null
        }

        /**
         * Resets the local high score by writing zeros to the score, difficulty, length, apples
         * and date keys. The highScoreName key is not touched, but highScore() hides it while the
         * score is 0.
         */
        private fun clearHighScores(terminal: Terminal): Int? {
            MainActivity.setPreference("highScore", 0)
            MainActivity.setPreference("highScoreDifficulty", 0)
            MainActivity.setPreference("highScoreLength", 0)
            MainActivity.setPreference("highScoreApples", 0)
            // The date key is written as a Long (0L) so its type matches the Long that highScore()
            // reads back.
            MainActivity.setPreference("highScoreDate", 0L)

            // After the reset it calls MainActivity.googlePlayRegisterLeetHaxor(). The same call
            // also follows the display test, clear and some SYSTEM commands.
            MainActivity.googlePlayRegisterLeetHaxor()
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the local player name stored under "playerName". The name is the single
         * token at the index, so it cannot contain spaces.
         */
        private fun name(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)

            if (arg != null && arg.isNotEmpty()) {
                // While signed in to Google Play the local name cannot be changed, and that check
                // comes before the length check. Reading the name is still allowed when signed in.
                if (MainActivity.googlePlayIsSignedIn()) {
                    terminal.println("You are signed in to Google Play and cannot set a local player name.")
                    terminal.status = 1
                    return null
                }
                // Names of up to 15 characters are accepted: a 15-character name is stored and a
                // 16-character one is rejected.
                if (arg.length <= 15) {
                    MainActivity.setPreference("playerName", arg)
                    terminal.println("Name set to: $arg")
                    terminal.status = 0
                } else {
                    terminal.println("Player name too long; name must be fewer than 15 characters.")
                    terminal.status = 1
                    return null
                }
            } else {
                terminal.println("Player name: "+MainActivity.getPreference("playerName", "player"))
                terminal.status = 0
            }
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the game mode. F or FREEPLAY and L or LEVELS are accepted and normalised
         * to the full name before they are passed to changeGameMode.
         */
        private fun mode(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    when (arg) {
                        "FREEPLAY", "F" -> changeGameMode("FREEPLAY", terminal)
                        "LEVELS", "L" -> changeGameMode("LEVELS", terminal)
                        else -> {
                            terminal.println("Invalid game mode; available modes are FREEPLAY and LEVELS.")
                            terminal.status = 1
                            return null
                        }
                    }
                    // changeGameMode already printed the new mode; this only confirms status 0 for
                    // both valid branches.
                    terminal.status = 0
                    return null
                }
            }

            //if no game mode defined, print current
            val mode = MainActivity.getPreference("gameMode", 0)
            // The stored value 0 means FREEPLAY and 1 means LEVELS, as written by changeGameMode.
            // Any other stored value prints nothing.
            when (mode) {
                0 -> terminal.println("Game mode: FREEPLAY")
                1 -> terminal.println("Game mode: LEVELS")
            }
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the current level for LEVELS mode. The user sees levels counted from 1,
         * while the "SnakeLevel" preference counts from 0.
         */
        private fun level(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // The upper bound comes from SnakeLevelsDesigns.numberOfLevels() and is read
                    // on every call rather than fixed here.
                    val max = SnakeLevelsDesigns.numberOfLevels()
                    val num = arg.all { Character.isDigit(it) }
                    if (num) {
                        // Accepted range is 1 to numberOfLevels() inclusive; "0" passes the digit
                        // check but fails the lower bound, and a digit string too long for an Int
                        // fails the upper one.
                        if ((arg.toIntOrNull() ?: Int.MAX_VALUE) > max) {
                            terminal.println("Invalid level; max level is $max.")
                            terminal.status = 1
                        } else if (arg.toInt() < 1) {
                            terminal.println("Invalid level; min level is 1.")
                            terminal.status = 1
                        } else {
                            // Example: "LEVEL 3" stores 2, and the confirmation echoes the raw
                            // argument text. A padded value such as "03" is echoed as "03" but
                            // stored as 2.
                            MainActivity.setPreference("SnakeLevel", (arg.toInt() - 1)) //zero-indexed
                            terminal.println("Current level: $arg")
                            terminal.status = 0
                        }
                    } else {
                        terminal.println("Invalid level; must be integer value.")
                        terminal.status = 1
                    }
                    return null
                }
            }

            // With no argument the stored zero-based level is shown plus one, so a stored 0 reads
            // "Current level: 1".
            val level = MainActivity.getPreference("SnakeLevel", 0)
            terminal.println("Current level: ${(level + 1)}") //zero-indexed
            terminal.status = 0
            return null
        }

        /**
         * Maps the full mode name to the stored integer, FREEPLAY to 0 and LEVELS to 1, and prints
         * the result. Callers pass only these two exact strings.
         */
        private fun changeGameMode(mode: String, terminal: Terminal): Int? {
            if (mode == "FREEPLAY") {
                MainActivity.setPreference("gameMode", 0)
                terminal.println("Game mode: FREEPLAY")
                terminal.status = 0
            } else if (mode == "LEVELS") {
                MainActivity.setPreference("gameMode", 1)
                terminal.println("Game mode: LEVELS")
                terminal.status = 0
            }
            // Any other string would change nothing and leave status as it was. Both callers only
            // pass the two valid names.
            return null
        }

        /**
         * Requests Google Play sign-in only when not already signed in. Both outcomes count as
         * success (status 0).
         */
        private fun signIn(terminal: Terminal): Int? {
            if (MainActivity.googlePlayIsSignedIn()) {
                terminal.println("You are already signed in.")
                terminal.status = 0
                return null
            }
            // The request is started here and its result is not awaited, so the message confirms
            // only that a request was made.
            MainActivity.googlePlayRequestSignIn()
            terminal.println("Signed in requested.")
            terminal.status = 0
            return null
        }

        /**
         * Signs out of Google Play; being already signed out is reported but still returns status
         * 0.
         */
        private fun signOut(terminal: Terminal): Int? {
            if (!MainActivity.googlePlayIsSignedIn()) {
                terminal.println("You are not signed in.")
                terminal.status = 0
                return null
            }
            MainActivity.googlePlayRequestSignOut()
            terminal.println("You are now signed out.")
            terminal.status = 0
            return null
        }

        /**
         * Opens Google Play leaderboards. Unlike sign-in and sign-out, being signed out is an
         * error (status 1) here.
         */
        private fun leaderboards(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            // The sign-in check comes first, so any argument is ignored while signed out.
            if (!MainActivity.googlePlayIsSignedIn()) {
                terminal.println("You are not signed in.")
                terminal.status = 1
                return null
            }
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // FREEPLAY selects 0 and LEVELS selects 1, matching the gameMode encoding. Any
                    // other word, such as ALL, passes null to googlePlayLeaderboardsRequested.
                    if (arg == "FREEPLAY") {
                        MainActivity.googlePlayLeaderboardsRequested(0)
                    } else if (arg == "LEVELS") {
                        MainActivity.googlePlayLeaderboardsRequested(1)
                    } else {
                        MainActivity.googlePlayLeaderboardsRequested(null)
                    }

                    terminal.status = 0
                    return null
                }
            }
            //else, no game mode given; use the current one
            val mode = MainActivity.getPreference("gameMode", 0)
            MainActivity.googlePlayLeaderboardsRequested(mode)
            terminal.status = 0
            return null
        }

        /**
         * Opens Google Play achievements; it needs a signed-in player and reports status 1
         * otherwise.
         */
        private fun achievements(terminal: Terminal): Int? {
            if (!MainActivity.googlePlayIsSignedIn()) {
                terminal.println("You are not signed in.")
                terminal.status = 1
                return null
            }
            MainActivity.googlePlayAchievementsRequested()
            terminal.status = 0
            return null
        }

        /**
         * Handles "SETTINGS <sub> [value]" in the same way as game(): it dispatches on the second
         * word with parameter index 2 and prints the settings help when none is given.
         */
        private fun settings(inArray: List<String>, terminal: Terminal): Int? {
            val arg1 = inArray.getOrNull(1)
            if (arg1 != null) {
                if (arg1.isNotEmpty()) {
                    return when (arg1) {
                        "COLOR" -> color(inArray, 2, terminal)
                        "C" -> color(inArray, 2, terminal)

                        "FONT" -> font(inArray, 2, terminal)
                        "F" -> font(inArray, 2, terminal)

                        "VIBRATION" -> vibration(inArray, 2, terminal)
                        "V" -> vibration(inArray, 2, terminal)

                        "DISPLAYTEST" -> displayTest(terminal)
                        else -> {
                            terminal.println("Invalid SETTINGS argument.")
                            terminal.status = 1
                            return null
                        }
                    }
                }
            }
            // printSettingsHelp does not set status, so it is set to 0 first.
            terminal.status = 0
            return printSettingsHelp(terminal)
        }

        /**
         * Shows or sets the terminal text color. terminal.terminalColor is a Pair whose first part
         * is the name used for display and storage and whose second part is passed to
         * changeTerminalColor.
         */
        private fun color(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // Each valid branch assigns the Pair before anything is applied. An invalid
                    // name returns before the assignment, so the current color stays in place.
                    when (arg) {
                        "G" -> terminal.terminalColor = terminal.COLOR_GREEN
                        "GREEN" -> terminal.terminalColor = terminal.COLOR_GREEN

                        "A" -> terminal.terminalColor = terminal.COLOR_AMBER
                        "AMBER" -> terminal.terminalColor = terminal.COLOR_AMBER

                        "W" -> terminal.terminalColor = terminal.COLOR_WHITE
                        "WHITE" -> terminal.terminalColor = terminal.COLOR_WHITE

                        "HC" -> terminal.terminalColor = terminal.COLOR_HIGHCONTRAST
                        "HIGHCONTRAST" -> terminal.terminalColor = terminal.COLOR_HIGHCONTRAST

                        else -> {
                            terminal.println("Invalid terminal color; available colors are GREEN, AMBER, WHITE, and HIGHCONTRAST.")
                            terminal.status = 1
                            return null
                        }
                    }
                    // The steps run in this order: apply the color to the terminal, persist the
                    // name under "terminalColor", then print the confirmation in the new color.
                    terminal.changeTerminalColor(terminal.terminalColor.second)
                    MainActivity.setPreference("terminalColor", terminal.terminalColor.first)

                    terminal.println("Terminal color: " + terminal.terminalColor.first)
                    terminal.status = 0
                    return null
                }
            }

            terminal.println("Terminal color: " + terminal.terminalColor.first)
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets the terminal font, again stored as a Pair of name and Typeface. Only MONO
         * or MONOSPACE and 40 or FORTYSEGMENT are accepted.
         */
        private fun font(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    // The API check runs before the name is parsed, so on older devices even an
                    // invalid font name gets the version message. Resources.getFont for a font
                    // resource needs API 26, which is why the switch is blocked below it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        terminal.println("Cannot change font in Android versions below Oreo (API 26).")
                        terminal.status = 1
                        return null
                    }
                    // Typeface.MONOSPACE is a platform constant, while FORTYSEGMENT loads a
                    // bundled font resource through MainActivity.resources.
                    when (arg) {
                        "MONO", "MONOSPACE" -> terminal.terminalFont = Pair("MONOSPACE", Typeface.MONOSPACE)

                        "40", "FORTYSEGMENT" -> terminal.terminalFont = Pair("FORTYSEGMENT", MainActivity.resources.getFont(R.font.forty_segment_lcd))

                        else -> {
                            terminal.println("Invalid terminal font; available fonts are MONOSPACE and FORTYSEGMENT.")
                            terminal.status = 1
                            return null
                        }
                    }
                    terminal.changeTerminalFont(terminal.terminalFont.second)
                    MainActivity.setPreference("terminalFont", terminal.terminalFont.first)

                    terminal.println("Terminal font: " + terminal.terminalFont.first)
                    terminal.status = 0
                    return null
                }
            }
            terminal.println("Terminal font: " + terminal.terminalFont.first)
            terminal.status = 0
            return null
        }

        /**
         * Shows or sets vibration as the integer preference "vibration", 1 for on and 0 for off.
         * It accepts 1 or ON and 0 or OFF.
         */
        private fun vibration(inArray: List<String>, index: Int, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(index)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    when (arg) {
                        "1", "ON" -> {
                            MainActivity.setPreference("vibration", 1)
                            terminal.println("Vibration is now ON")
                            terminal.status = 0
                            // After the preference is saved the phone vibrates once. Only the ON
                            // branch does this, and it returns early, so it skips the shared
                            // return below.
                            MainActivity.vibratePhone()
                            return null
                        }
                        "0", "OFF" -> {
                            MainActivity.setPreference("vibration", 0)
                            terminal.println("Vibration is now OFF")
                            terminal.status = 0
                        }
                        else -> {
                            terminal.println("Invalid vibration setting; must be either ON or OFF.")
                            terminal.status = 1
                            return null
                        }
                    }
                    return null
                }
            }
            // A missing preference defaults to 1, so vibration reads as ON until it is explicitly
            // turned off.
            val vibration = MainActivity.getPreference("vibration", 1)
            terminal.println("Vibration is " + if (vibration == 1) "ON" else "OFF")
            terminal.status = 0
            return null
        }

        /**
         * Runs the terminal's display test, then calls MainActivity.googlePlayRegisterLeetHaxor().
         * It is reachable both as a top-level command and as "SETTINGS DISPLAYTEST".
         */
        private fun displayTest(terminal: Terminal): Int? {
            terminal.displayTest()
            MainActivity.googlePlayRegisterLeetHaxor()
            terminal.status = 0
            return null
        }

        /**
         * Prints the general command list or a description of one command. Only the full names and
         * aliases listed in the when below are recognised; the lookup does not go through
         * processInput.
         */
        private fun printHelp(inArray: List<String>, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(1)
            // A missing or empty second word, as with "HELP" or "HELP " with a trailing space,
            // falls to the general list in the else branch.
            if (arg != null && arg.isNotEmpty()) {
                when (arg) {
                    "HELP", "H" -> terminal.println("Display general help information or information about a particular command.")
                    "GAME", "G" ->  {
                        terminal.println("View or change game settings.")
                        printGameHelp(terminal)
                    }
                    "SETTINGS", "S" -> {
                        terminal.println("View or change terminal settings.")
                        printSettingsHelp(terminal)
                    }
                    "PLAY", "P" -> terminal.println("Play the selected game mode with saved settings.")

                    "NAME", "N" -> terminal.println("Set player name. Note that this cannot be changed when signed in to Google Play Games.")
                    "HIGHSCORE", "HS" -> terminal.println("View local high score.")
                    "CLEARHIGHSCORES", "CHS" -> terminal.println("Clear local high score.")

                    "MODE" -> {
                        terminal.println("View or change the current game mode.")
                        terminal.println("Available game modes are FREEPLAY and LEVELS.")
                    }
                    "LEVEL" -> {
                        terminal.println("View or change the current level.")
                        terminal.println("Applicable only to game mode LEVELS.")
                    }
                    "LENGTH", "L" -> terminal.println("Set the starting snake length: minimum 1, maximum 65.")
                    "MAX", "M" -> terminal.println("Set the maximum snake length: minimum 10, maximum 75.")
                    "DIFFICULTY", "D" -> {
                        terminal.println("Change the game's difficulty level.")
                        terminal.println("Available difficulty levels are: 1, 2, 3, 4, and 5. 1 is the lowest difficulty and 5 is the highest.")
                    }

                    "FONT", "F" -> {
                        terminal.println("Change terminal font.")
                        terminal.println("Available fonts are: MONOSPACE and FORTYSEGMENT.")
                        terminal.println("Note that the font cannot be changed in Android versions below Oreo (API 26).")
                    }
                    "COLOR", "C" -> {
                        terminal.println("Change terminal text color.")
                        terminal.println("Available colors are: GREEN, AMBER, WHITE, and HIGHCONTRAST.")
                    }

                    "SIGNIN", "IN" -> terminal.println("Sign in to Google Play Games.")
                    "SIGNOUT", "OUT" -> terminal.println("Sign out from Google Play Games.")
                    "VIBRATION", "V" -> terminal.println("Turn vibration ON or OFF.")

                    "LEADERBOARDS", "LB" -> {
                        terminal.println("View Google Play Games leaderboard for current difficulty.")
                        terminal.println("Type \"LEADERBOARDS difficulty\" to view leaderboard for that difficulty.")
                        terminal.println("Type \"LEADERBOARDS ALL\" to view all leaderboards.")
                    }
                    "ACHIEVEMENTS", "A" -> terminal.println("View Google Play Games achievements.")

                    else -> {
                        terminal.println("Invalid command; type \"HELP\" for a list of available commands.")
                        terminal.status = 1
                        return null
                    }
                }
            } else {
                // The general list names only the top three commands; the GAME and SETTINGS
                // subcommands are found through HELP GAME and HELP SETTINGS.
                terminal.println("Available commands are:")
                terminal.println(" - GAME: View or change game mode and options")
                terminal.println(" - SETTINGS: View or change terminal settings, such as color and vibration")
                terminal.println(" - PLAY: Play the game")
                terminal.println("Type \"HELP command\" for help about a particular command")
            }
            // Reached after any recognised topic or the general list; only an unknown topic
            // returns early with status 1.
            terminal.status = 0
            return null
        }

        /**
         * Lists GAME subcommands. Part of the list depends on sign-in state: signed-in players see
         * sign-out, leaderboards and achievements, others see sign-in, name and local high score.
         */
        private fun printGameHelp(terminal: Terminal): Int? {
            terminal.println("Available commands are:")
            terminal.println(" - MODE (game mode)")
            terminal.println(" - LEVEL")
            terminal.println(" - LENGTH (starting length)")
            terminal.println(" - MAX (max snake length)")
            terminal.println(" - DIFFICULTY")

            // The sign-in state is read each time, so the list stays current after SIGNIN or
            // SIGNOUT without any cached state here.
            if (MainActivity.googlePlayIsSignedIn()) {
                terminal.println(" - SIGNOUT (Google Play)")
                terminal.println(" - LEADERBOARDS")
                terminal.println(" - ACHIEVEMENTS")
            } else {
                terminal.println(" - SIGNIN (Google Play)")
                terminal.println(" - NAME [NAME]")
                terminal.println(" - HIGHSCORE (local)")
            }
            terminal.println("Type \"HELP command\" for help about a particular command")
            // Leaves terminal.status untouched. Callers set it before or after, as game() does
            // before printing.
            return null
        }

        /**
         * Lists SETTINGS subcommands and, like printGameHelp, leaves status for the caller to set.
         */
        private fun printSettingsHelp(terminal: Terminal): Int? {

            terminal.println("Available SETTINGS commands are:")
            terminal.println(" - COLOR (text color)")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //only show FONT if version >= Oreo (API 26)
                terminal.println(" - FONT (terminal font)")
            }
            terminal.println(" - VIBRATION")
            terminal.println("Type \"HELP command\" for help about a particular command")

            return null
        }

        /**
         * Prints system details: a fixed version string, the terminal's column and row counts, or
         * its display size. A missing, empty or unknown argument is an error.
         */
        private fun systemCmd(inArray: List<String>, terminal: Terminal): Int? {
            val arg = inArray.getOrNull(1)
            if (arg != null) {
                if (arg.isNotEmpty()) {
                    when (arg) {
                        "VERSION", "V" -> terminal.println("0.8.3")
                        "COLUMNS", "COLS" -> terminal.println(terminal.columns.toString())
                        "ROWS" -> terminal.println(terminal.rows.toString())
                        "DISPLAYHEIGHT", "DISPH" -> terminal.println(terminal.displayHeight.toString())
                        "DISPLAYWIDTH", "DISPW" -> terminal.println(terminal.displayWidth.toString())

                        else -> {
                            terminal.println("Invalid SYSTEM argument.")
                            terminal.status = 1
                            return null
                        }
                    }
                    terminal.status = 0
                } else {
                    terminal.println("Invalid SYSTEM argument.")
                    terminal.status = 1
                }
            } else {
                terminal.println("Invalid SYSTEM argument.")
                terminal.status = 1
            }
            // This call runs after a valid argument and after a missing or empty one, but not
            // after an unknown argument, because that branch returns first.
            MainActivity.googlePlayRegisterLeetHaxor()
            return null
        }

        /**
         * The only handler that returns a non-null value: the stored gameMode (0 FREEPLAY, 1
         * LEVELS, default 0), which processInput hands back to its caller.
         */
        private fun playGame(terminal: Terminal): Int {
            terminal.status = 0
            return MainActivity.getPreference("gameMode", 0)
        }

        /**
         * Prints five fixed lines centered by the terminal, then calls
         * MainActivity.googlePlayRegisterFoundEasterEgg().
         */
        private fun easterEgg(terminal: Terminal): Int? {
            terminal.printCentered("|\\   /|")
            terminal.printCentered(" \\|_|/ ")
            terminal.printCentered(" /. .\\ ")
            terminal.printCentered("=\\_T_/=")
            terminal.printCentered(" (>o<) ")
            MainActivity.googlePlayRegisterFoundEasterEgg()
            terminal.status = 0
            return null
        }

        /**
         * Clears the terminal screen first and then calls
         * MainActivity.googlePlayRegisterLeetHaxor(). Reached through CLEAR, CLS or CLR.
         */
        private fun clear(terminal: Terminal): Int? {
            terminal.clearScreen()
            MainActivity.googlePlayRegisterLeetHaxor()
            terminal.status = 0
            return null
        }
    }
}
