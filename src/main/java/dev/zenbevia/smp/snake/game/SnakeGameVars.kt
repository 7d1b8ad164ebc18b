package dev.zenbevia.smp.snake.game

import android.animation.TimeAnimator
import android.util.Log
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.database.GameSession
import dev.zenbevia.smp.snake.terminal.Input

class SnakeGameVars(snakeLen: Int, snakeMaxLen: Int, val difficulty: Int) {
    private val TAG = "SnakeGameVars"
    private val startTimestamp = System.currentTimeMillis()
    private var endTimestamp: Long? = null //only set when the game is over
    var isPaused = false
        private set
    var isGameOver = false
        private set
    var isWinner = false
        private set
    var isCollision = false
        private set
    val snake: Snake = Snake(snakeLen, snakeMaxLen)
    val apple: Apple = Apple(5 * difficulty)
    val input: Input = Input()
    var score = 0
    var animator: TimeAnimator = TimeAnimator()
    /**
     * Starting interval in ms per step: difficulty 1 gives 400, difficulty 3 gives 300.
     */
    var sleepTime: Long = (400 - (difficulty - 1) * 50).toLong()
    var sleepStart: Long = 0
    var sleepDecrement: Long = 20 //amount subtracted from sleepTime on each decrement, itself reduced by one each time down to 1
    private val minSleepTime: Long = 40
    var applesEaten = 0

    /* Extra delay currently added to sleepTime.
     * While moving vertically, sleepTime is increased by sleepTime * ratio
     * (the terminal's height to width ratio), so that vertical movement
     * does not look faster than horizontal movement.
     * Moving horizontally removes the extra delay again.
     */
    private var sleepCompensation = 0L

    public fun togglePaused() {
        isPaused = !isPaused
        if (isPaused)
            Log.d(TAG, "Game is now paused.")
        else
            Log.d(TAG, "Game is now un-paused.")
    }

    public fun gameOver() {
        isGameOver = true
        endTimestamp = System.currentTimeMillis()
    }

    public fun setWinner() {
        isWinner = true
    }

    public fun setCollision() {
        isCollision = true
    }

    public fun incrementScore() {
        applesEaten++
        score += apple.scoreAdder
    }

    public fun decrementTimer() {
        // The floor holds for the interval without the vertical compensation.
        if (sleepTime - sleepCompensation == minSleepTime) return
        sleepTime -= sleepDecrement
        val newSpeed = sleepTime - sleepCompensation
        if (sleepDecrement > 1)
            sleepDecrement--
        if (newSpeed < minSleepTime) //avoids excessive decrementing
            sleepTime = minSleepTime + sleepCompensation
    }

    public fun compensateTimer(enable: Boolean, ratio: Double = 2.0) {
        if (enable) {
            // Adding only once keeps repeated vertical moves from stacking delay, e.g. 300 with
            // ratio 2.0 becomes 900 on the first vertical step and stays 900.
            if (sleepCompensation > 0) return
            sleepCompensation = (sleepTime * ratio).toLong()
            sleepTime += sleepCompensation
        } else {
            // Subtracting the stored amount brings back the exact uncompensated interval, so 900
            // returns to 300.
            if (sleepCompensation == 0L) return
            sleepTime -= sleepCompensation
            sleepCompensation = 0
        }
    }

    public fun writeGameSession() {
        // Games that end with zero score are never stored.
        if (score > 0)
            MainActivity.database.insert(GameSession(
                    null, startTimestamp, endTimestamp, score, difficulty,
                    snake.length, snake.maxLength, applesEaten, MainActivity.getPreference("playerName","player")
            ))
    }
}
