/*
 * Runs the app's single screen. onCreate first fills the companion's shared fields: the activity,
 * context, resources, the session DAO and the three saved game settings. It then builds a 40 by 20
 * Terminal and wires each on-screen key to the terminal's keyboard input and each game button to
 * the current SnakeGame. Control alternates between readCommands, where the terminal reads
 * commands until it returns a game mode, and a running game; the pause button hands control back
 * once that game is over. The companion's preference, vibration and PlayGames helpers depend on
 * context and resources, so they only work after onCreate has set them.
 */
package dev.zenbevia.smp.snake

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import dev.zenbevia.smp.snake.database.GameSessionDao
import dev.zenbevia.smp.snake.database.SMPSnakeDatabase
import dev.zenbevia.smp.snake.game.SnakeGame
import dev.zenbevia.smp.snake.game.SnakeLevels
import dev.zenbevia.smp.snake.terminal.KeyboardInput
import dev.zenbevia.smp.snake.terminal.Terminal
import playgames.PlayGames
import kotlin.math.roundToInt

class MainActivity : Activity() {
    lateinit var terminal: Terminal
    /**
     * Null while the prompt is running, so game button clicks are dropped until PLAY creates a
     * game.
     */
    var snakeGame: SnakeGame? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // These statics must be set before the settings below are read, because the preferences
        // getter goes through context.
        instance = this
        context = this
        MainActivity.resources = resources
        // The !! throws if no database instance is returned, so the activity fails at start rather
        // than on a game's first save.
        database = SMPSnakeDatabase.getInstance(this)!!.gameSessionDao()
        // The settings that TerminalCommands saves; the defaults lie inside SnakeGame's ranges.
        startingLength = getPreference("startingLength", 4)
        maxLength = getPreference("maxLength", 50)
        difficulty = getPreference("difficulty", 1)

        terminal = Terminal(40, 20)

        // Each key's id is the name that KeyboardInput.nameToKeyCode takes.
        val keyboard = findViewById<ViewGroup>(R.id.keyboard)
        // The keyboard is two levels deep: each child of the keyboard is a row ViewGroup, and each
        // child of a row is one key.
        for (row in 0 until keyboard.childCount) {
            val keys = keyboard.getChildAt(row) as ViewGroup
            for (index in 0 until keys.childCount) {
                val key = keys.getChildAt(index)
                // The key code is worked out once here, and the listener captures it, so a click
                // only queues an int.
                val keyCode = KeyboardInput.nameToKeyCode(resources.getResourceEntryName(key.id))
                key.setOnClickListener { terminal.keyboardInput.put(keyCode) }
            }
        }

        mapOf(R.id.button_up to SnakeGame.BUTTON_CODE_UP, R.id.button_left to SnakeGame.BUTTON_CODE_LEFT,
                R.id.button_right to SnakeGame.BUTTON_CODE_RIGHT, R.id.button_down to SnakeGame.BUTTON_CODE_DOWN,
                R.id.button_menu to SnakeGame.BUTTON_CODE_MENU).forEach { (id, buttonCode) ->
            findViewById<View>(id).setOnClickListener { snakeGame?.buttonClick(buttonCode) }
        }
        findViewById<View>(R.id.button_pause).setOnClickListener {
            val game = snakeGame
            // A game that is still running or paused takes this click as pause or resume.
            if (game != null && game.isGameOver()) {
                // The button shows refresh once the game has ended: back to the prompt.
                snakeGame = null
                terminal.clearScreen()
                readCommands()
            } else {
                // With no game, nothing happens.
                game?.buttonClick(SnakeGame.BUTTON_CODE_PAUSE)
            }
        }

        readCommands()
    }

    /**
     * Runs terminal commands until PLAY, which hands over the game mode: 0 FREEPLAY, 1 LEVELS.
     */
    private fun readCommands() {
        terminal.inputText { mode ->
            try {
                // Mode 1 builds SnakeLevels and any other value builds FREEPLAY's SnakeGame. The
                // current settings are passed in, so changing them later does not affect a game
                // that is already running.
                snakeGame = if (mode == 1) SnakeLevels(terminal, startingLength, maxLength, difficulty)
                            else SnakeGame(terminal, startingLength, maxLength, difficulty)
                // Sets the button's icon for the new game; the game tests expect the pause icon
                // right after PLAY.
                snakeGame?.updatePauseButtonIcon()
            } catch (e: Exception) {
                // An invalid setting: the constructor set terminal.status to 1 and says why.
                terminal.println(e.message ?: "")
                // Re-arms the prompt after the error, since the failed PLAY used up the previous
                // inputText callback.
                readCommands()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The activity survives rotation (the rotation test sees the same instance), so the
        // terminal resizes its cells to fit instead of being rebuilt.
        terminal.resizeTerminalWindow(newConfig.orientation)
    }

    companion object {
        private const val PREFERENCES = "smp_snake"
        /**
         * Indexed by game mode: 0 is FREEPLAY and 1 is LEVELS. Any other index throws.
         */
        private val LEADERBOARDS = arrayOf("FREEPLAY", "LEVELS")
        const val ACHIEVEMENT_LEET_HAXOR = "Leet Haxor"
        const val ACHIEVEMENT_EASTER_EGG = "Found the Easter Egg"

        lateinit var instance: MainActivity
        lateinit var context: Context
        lateinit var resources: Resources
        lateinit var database: GameSessionDao
        /**
         * These defaults apply until onCreate loads the saved values.
         */
        var startingLength = 4
        var maxLength = 50
        var difficulty = 1

        /**
         * Fetched again on every access, so nothing is cached between reads and writes.
         */
        private val preferences: SharedPreferences
            get() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        fun getPreference(key: String, default: Int): Int = preferences.getInt(key, default)
        fun getPreference(key: String, default: Long): Long = preferences.getLong(key, default)
        fun getPreference(key: String, default: String): String = preferences.getString(key, default) ?: default

        /**
         * apply() writes to disk in the background, but a getPreference right after it already
         * sees the new value.
         */
        fun setPreference(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
        fun setPreference(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
        fun setPreference(key: String, value: String) = preferences.edit().putString(key, value).apply()

        /**
         * Rounds to the nearest pixel, for example 3 dp at density 1.5 gives 4.5 and then 5 px.
         */
        fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

        /**
         * Vibrates with the given pattern (off and on times in ms) unless VIBRATION is OFF.
         */
        fun vibratePhone(pattern: LongArray = longArrayOf(0, 200)) {
            // A missing key counts as 1, so vibration is on until it is turned off.
            if (getPreference("vibration", 1) != 1) return
            // A repeat index of -1 plays the pattern once.
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(pattern, -1)
        }

        fun googlePlayIsSignedIn() = PlayGames.isSignedIn
        fun googlePlayRequestSignIn() = PlayGames.signIn()
        fun googlePlayRequestSignOut() = PlayGames.signOut()

        /** Null asks for every leaderboard. */
        fun googlePlayLeaderboardsRequested(gameMode: Int?) =
                PlayGames.showLeaderboards(gameMode?.let { LEADERBOARDS[it] })

        fun googlePlayAchievementsRequested() = PlayGames.showAchievements()
        fun googlePlayRegisterLeetHaxor() = PlayGames.unlockAchievement(ACHIEVEMENT_LEET_HAXOR)
        fun googlePlayRegisterFoundEasterEgg() = PlayGames.unlockAchievement(ACHIEVEMENT_EASTER_EGG)

        /**
         * Only score reaches PlayGames, as a Long on the leaderboard picked by gameMode.
         */
        fun googlePlayRegisterGameAchievements(score: Int, applesEaten: Int, gameMode: Int) =
                PlayGames.submitScore(LEADERBOARDS[gameMode], score.toLong())
    }
}
