/*
 * Runs a level-based snake game on top of SnakeGame, with obstacle cells from SnakeLevelsDesigns
 * added to the board. initGameSpace reads the saved level, builds the obstacle list and draws it,
 * and it must run before collision checks or apple placement, which both read that list. On each
 * tick moveSnake picks a direction, moves the head with wrap-around, then checks apples, winning,
 * collisions and progress. When enough apples are eaten, nextLevel saves the next level, resets
 * the snake and redraws the board.
 */
package dev.zenbevia.smp.snake.game

import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.terminal.Coordinates
import dev.zenbevia.smp.snake.terminal.Terminal

class SnakeLevels(terminal: Terminal, startingLength: Int, maxLength: Int, difficulty: Int) :
        SnakeGame(terminal, startingLength, maxLength, difficulty) {
    private val TAG = "SnakeLevels"
    private var level = MainActivity.getPreference("SnakeLevel", 0)
    private val gameMode = 1
    override fun getGameMode() = gameMode
    /**
     * Cumulative target compared with the game's total applesEaten, so the thresholds run 10, 20,
     * 30 and so on across levels.
     */
    private var applesToNextLevel = 10
    private val numberOfApplesPerLevel: Int = 10
    /**
     * Set only in initGameSpace; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var obstacles: List<Coordinates>

    /**
     * Extends the base collision check: a head on any obstacle cell also counts as a collision.
     */
    override fun detectCollision() {
        super.detectCollision()
        for (obstacle in obstacles)
            if (getGame().snake.headCoordinates.column == obstacle.column &&
                    getGame().snake.headCoordinates.row == obstacle.row)
                getGame().setCollision()
    }

    override fun initGameSpace() {
        level = MainActivity.getPreference("SnakeLevel", 0)
        obstacles = SnakeLevelsDesigns.getObstacleCoordinates(level, topLeft)
        drawLevel(level, font)
        updateScore()
        placeApple()
    }

    /**
     * Prints each design character at its offset from topLeft, then redraws snake, apple and score
     * so they are not hidden by the layout.
     */
    private fun drawLevel(level: Int, font: String) {
        terminal.clearScreen()
        var row = 0
        for (levelRow in SnakeLevelsDesigns.getLevel(level)) {
            var column = 0
            for (char in levelRow.toCharArray())
                terminal.printAt(char.toString(), topLeft.row + row, topLeft.column + column++, true)
            row++
        }
        redrawSnake()
        redrawApple()
        updateScore()
    }

    /**
     * Redraws the whole level after toggling so the board is repainted in either state.
     */
    override fun buttonClickPause() {
        if (getGame().isGameOver) return
        getGame().togglePaused()
        drawLevel(level, font)
        updatePauseButtonIcon()
    }

    /**
     * Draws new positions until one avoids every obstacle; any obstacle hit restarts the whole
     * scan.
     */
    override fun placeApple() {
        var newApple = getGame().apple.placeApple(topLeft, bottomRight, getGame().snake)
        do {
            var bad = false
            for (obstacle in obstacles) {
                if (newApple.column == obstacle.column &&
                        newApple.row == obstacle.row) {
                    newApple = getGame().apple.placeApple(topLeft, bottomRight, getGame().snake)
                    bad = true
                    break
                }
            }
        } while (bad)
        terminal.printAt(if (font == "MONOSPACE") Apple.CHAR else Apple.CHAR_40, newApple, true)
    }

    override fun moveSnake(timestamp: Long) {
        // Acts only once per interval: with sleepStart 1000 and sleepTime 400, a timestamp of 1401
        // moves the snake and 1400 does not.
        if (timestamp - getGame().sleepStart > getGame().sleepTime) {
            getGame().sleepStart = timestamp
            // While paused the timer still restarts, so the message is reprinted once per
            // interval.
            if (getGame().isPaused) {
                terminal.printCenteredAt("Level ${level+1} Paused", 0)
                return
            } else
                terminal.printCenteredAt(spaces("Level ${level+1} Paused".length), 0)
            // directions: 1 = up, 2 = left, 3 = right, 4 = down
            when (getGame().input.next()) {
                // An opposite key keeps the previous direction, so the snake cannot reverse into
                // itself.
                3 -> {
                    if (getGame().input.lastKnown == 2) //backtracking not allowed
                        performMovementInDirection(2)
                    else
                        performMovementInDirection(3)
                }
                2 -> {
                    if (getGame().input.lastKnown == 3) //backtracking not allowed
                        performMovementInDirection(3)
                    else
                        performMovementInDirection(2)
                }
                1 -> {
                    if (getGame().input.lastKnown == 4) //backtracking not allowed
                        performMovementInDirection(4)
                    else
                        performMovementInDirection(1)
                }
                4 -> {
                    if (getGame().input.lastKnown == 1) //backtracking not allowed
                        performMovementInDirection(1)
                    else
                        performMovementInDirection(4)
                }
            }
            // A win is checked before collisions, so a move that both wins and collides counts as
            // a win.
            drawSnake()
            detectAppleEat()
            updateScore()
            if (getGame().isWinner) {
                youWin()
                return
            }
            detectCollision()
            updateScore()
            if (getGame().isCollision) {
                gameOver()
                return
            }
            if (getGame().applesEaten >= applesToNextLevel) {
                nextLevel()
            }
        }
    }

    /**
     * Vertical moves add the terminal's height-to-width compensation to the delay and horizontal
     * moves remove it. Leaving one edge wraps to the other: moving right past bottomRight.column
     * puts the head at topLeft.column.
     */
    override fun performMovementInDirection(direction: Int) {
        when (direction) {
            3 -> { // right
                getGame().compensateTimer(false)
                getGame().snake.headCoordinates.incrementColumn()
                if (getGame().snake.headCoordinates.column == bottomRight.column+1) {
                    getGame().snake.headCoordinates.column = topLeft.column
                }
            }
            2 -> { // left
                getGame().compensateTimer(false)
                getGame().snake.headCoordinates.decrementColumn()
                if (getGame().snake.headCoordinates.column == topLeft.column-1) {
                    getGame().snake.headCoordinates.column = bottomRight.column
                }
            }
            1 -> { // up
                getGame().compensateTimer(true, terminal.heightToWidthRatio)
                getGame().snake.headCoordinates.decrementRow()
                if (getGame().snake.headCoordinates.row == topLeft.row - 1) {
                    getGame().snake.headCoordinates.row = bottomRight.row
                }
            }
            4 -> { // down
                getGame().compensateTimer(true, terminal.heightToWidthRatio)
                getGame().snake.headCoordinates.incrementRow()
                if (getGame().snake.headCoordinates.row == bottomRight.row+1) {
                    getGame().snake.headCoordinates.row = topLeft.row
                }
            }
        }
        // Stored so the next tick's reversal check compares against this move.
        getGame().input.lastKnown = direction
    }

    /**
     * nextLevel is only reached from an unpaused tick, so the final buttonClickPause leaves the
     * new level paused unless the game is over. After the last design the level wraps to 0.
     */
    private fun nextLevel() {
        level++
        if (level >= SnakeLevelsDesigns.numberOfLevels())
            level = 0
        MainActivity.setPreference("SnakeLevel", level)
        applesToNextLevel += numberOfApplesPerLevel
        resetSnakeToOrigin()
        initGameSpace()
        buttonClickPause()
    }

}
