package dev.zenbevia.smp.snake.game

import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.R
import dev.zenbevia.smp.snake.terminal.Coordinates
import dev.zenbevia.smp.snake.terminal.Terminal
import kotlin.math.floor

open class SnakeGame(val terminal: Terminal, startingLength: Int, maxLength: Int, difficulty: Int) {

    private val TAG = "SnakeGame"

    // Init SnakeGameVars object to track state
    private val game = SnakeGameVars(startingLength, maxLength, difficulty)
    fun getGame() = game

    // Use font saved in preference (if none, defaults to MONOSPACE)
    val font: String = MainActivity.getPreference("terminalFont", "MONOSPACE")

    // Setup play area (size and location on activity_main)
    lateinit var topLeft: Coordinates
    lateinit var bottomRight: Coordinates


    init {

        // Check for valid starting length
        if (game.snake.length > 65 || game.snake.length < 1) {
            // The status is set before throwing so the terminal knows to print the exception
            // message.
            terminal.status = 1
            throw Exception("Invalid starting length; must be integer value within range 1 - 65.")
        }

        // Check for valid max length
        if (game.snake.maxLength > 75 || game.snake.maxLength < 10) {
            terminal.status = 1
            throw Exception("Invalid max length; must be integer value within range 10 - 75.")
        }

        // Check for valid difficulty
        if (game.difficulty > 5 || game.difficulty < 1) {
            terminal.status = 1
            throw Exception("Invalid difficulty; must be integer value within range 1 - 5.")
        }


        /*** Set Up Snake Game ***/
        setPlayAreaLocation()

        // Place snake in upper left corner of play area
        game.snake.headCoordinates.set(Coordinates(topLeft.column+1, topLeft.row+1))
        // The tail list gets maxLength entries, not startingLength, so later growth never has to
        // add entries. All entries start on the head's cell; only the first length entries are
        // drawn or checked.
        for (i in 0 until maxLength) {
            game.snake.tailCoordinatesList.add(Coordinates(topLeft.column+1, topLeft.row+1))
        } // Snake now array list of objects occupying same location as starting head

        // Clear the game space and start game loop
        terminal.clearScreen()

        // Start Snake Game
        try {

            // Run game loop until collision detected
            gameLoop()
        } catch (e: Exception) {
            // Set terminal error so that terminal knows to print exception
            terminal.status = 1

            // Only the message is carried over; the original exception type and stack trace are
            // not kept.
            throw Exception(e.message)
        }

    } // End of the init


    /**
     * This method sets the location of the play area.
     */
    private fun setPlayAreaLocation() {

        // calculate top and bottom play area rows
        val topRow: Int
        val bottomRow: Int
        if (terminal.rows > 15) {
            // rows/2 is integer division before the 6.5 is subtracted. For example, 40 rows gives
            // floor(20 - 6.5) = 13, and bottomRow is 26. That is 14 rows including the border and
            // 12 playable. Row 0 is never used because the score line sits there.
            topRow = floor((terminal.rows/2 - 6.5)).toInt()
            bottomRow = topRow + 13
        } else {
            topRow = 1
            bottomRow = 14
        }

        // calculate left and right dimension where snake can exist
        val leftColumn: Int
        val rightColumn: Int
        if (terminal.columns > 30) {
            // For example, 80 columns gives floor(40 - 15.0) = 25, and rightColumn is 54. That is
            // 30 columns including the border and 28 playable.
            leftColumn = floor((terminal.columns/2 - 15.0)).toInt()
            rightColumn = leftColumn + 29
        } else {
            leftColumn = 0
            rightColumn = 29
        }

        topLeft = Coordinates(leftColumn,topRow)
        bottomRight = Coordinates(rightColumn,bottomRow)
    }


    fun isGameOver(): Boolean {
        return game.isGameOver
    }

    fun isGamePaused(): Boolean {
        return game.isPaused
    }

    // === INPUT ===
    fun buttonClick(buttonCode: Int) {
        // check for button press and call corresponding method
        when (buttonCode) {
            BUTTON_CODE_UP -> buttonClickUp()
            BUTTON_CODE_LEFT -> buttonClickLeft()
            BUTTON_CODE_RIGHT -> buttonClickRight()
            BUTTON_CODE_DOWN -> buttonClickDown()
            BUTTON_CODE_MENU -> buttonClickMenu()
            BUTTON_CODE_PAUSE -> buttonClickPause()
        }
    }

    open fun buttonClickUp() {
        // Direction input is dropped while paused or after the game ends. Codes 1 to 4 match the
        // directions used in moveSnake.
        if (!game.isPaused && !game.isGameOver) {
            game.input.put(1)
        }
    }

    open fun buttonClickLeft() {
        if (!game.isPaused && !game.isGameOver) {
            game.input.put(2)
        }
    }

    open fun buttonClickRight() {
        if (!game.isPaused && !game.isGameOver) {
            game.input.put(3)
        }
    }

    open fun buttonClickDown() {
        if (!game.isPaused && !game.isGameOver) {
            game.input.put(4)
        }
    }

    open fun buttonClickPause() {

        // If game is over, button should not pause/unpause
        if (game.isGameOver) {
            return
        }

        // Pressing it while still playing game just pauses/unpauses
        game.togglePaused()

        // clearScreen wipes everything, so the border, snake, apple and score all have to be drawn
        // again, both when pausing and when resuming.
        terminal.clearScreen()
        drawBorder(font)
        redrawSnake()
        redrawApple()
        updateScore()
        updatePauseButtonIcon()
    }

    fun updatePauseButtonIcon() {
        MainActivity.instance.findViewById<ImageButton>(R.id.button_pause)
                .setImageDrawable(
                        if (game.isPaused)
                            AppCompatResources.getDrawable(MainActivity.context, R.drawable.ic_baseline_play_arrow_50)
                        else
                            AppCompatResources.getDrawable(MainActivity.context, R.drawable.ic_baseline_pause_50)
                )
    }

    open fun buttonClickMenu() {
        // If game is over, there is nothing left to end
        if (game.isGameOver) {
            return
        }
        // if game is not over, ending with button click is same as collision
        endGame()
    }
    // === END INPUT ===


    // === DRAW ===
    /**
     * This method draws the border around the play area.
     *
     * @param font String indicating which font is being used.
     */
    private fun drawBorder(font: String) {
        // select proper border character based on chosen font

        // Corner Characters
        val topLeftCorner = if (font == "MONOSPACE") (0x2554).toChar().toString() else (0x002F).toChar().toString()
        val topRightCorner = if (font == "MONOSPACE") (0x2557).toChar().toString() else (0x005C).toChar().toString()
        val bottomLeftCorner = if (font == "MONOSPACE") (0x255A).toChar().toString() else (0x005C).toChar().toString()
        val bottomRightCorner = if (font == "MONOSPACE") (0x255D).toChar().toString() else (0x002F).toChar().toString()

        // Wall Characters
        val verticalWall = if (font == "MONOSPACE") (0x2551).toChar().toString() else (0x007C).toChar().toString()
        val horizontalWall = if (font == "MONOSPACE") (0x2550).toChar().toString() else (0x002D).toChar().toString()


        // Draw corners
        terminal.printAt(topLeftCorner, topLeft.row, topLeft.column, true)
        // printAt takes the row before the column.
        terminal.printAt(topRightCorner, topLeft.row, bottomRight.column, true)
        terminal.printAt(bottomLeftCorner, bottomRight.row, topLeft.column, true)
        terminal.printAt(bottomRightCorner, bottomRight.row, bottomRight.column, true)

        // Draw vertical walls
        for (i in topLeft.row + 1 until bottomRight.row) {
            terminal.printAt(verticalWall, i, topLeft.column, true)
            terminal.printAt(verticalWall, i, bottomRight.column, true)
        }
        // Draw horizontal walls
        for (i in topLeft.column + 1 until bottomRight.column) {
            terminal.printAt(horizontalWall, topLeft.row, i, true)
            terminal.printAt(horizontalWall, bottomRight.row, i, true)
        }
    } // End of drawBorder()


    /*
     * This method updates the score line in the top row.
     */
    fun updateScore() {

        // Create score string
        val bodyChar = if (font == "MONOSPACE") Snake.TAIL else Snake.TAIL_40
        val appleChar = if (font == "MONOSPACE") Apple.CHAR else Apple.CHAR_40
        val appleString = "$appleChar ${game.applesEaten}"
        val scoreString = "$bodyChar ${game.snake.length}"
        val pointString = "${game.score}"
        // For example, 40 columns with "@ 0", "0" and a 3-character length string gives (40 - 7) /
        // 2 = 16 spaces per gap. A negative result yields empty gaps, because spaces() loops zero
        // times.
        val xSpaces = ( terminal.columns - ( appleString.length + scoreString.length + pointString.length) ) / 2

        // Add space between the score strings
        var scoreLabel = "$appleString${spaces(xSpaces)}$pointString${spaces(xSpaces)}$scoreString"

        // In the example above the label is 7 + 32 = 39 characters. The extra space on the right
        // gap brings it to the full 40.
        if (scoreLabel.length < terminal.columns) { // e.g., for odd # of columns, add one more space
            scoreLabel = "$appleString${spaces(xSpaces)}$pointString${spaces(xSpaces+1)}$scoreString"
        }

        // Row 0 is reserved for this line, which is why the play area never starts above row 1.
        terminal.printAt(scoreLabel, 0, 0, true)

    } // End of updateScore()

    /**
     * Helper function for updateScore. Simplifies score layout calculations.
     */
    fun spaces(n: Int): String {
        var spaces = ""
        for (i in 0 until n) {
            spaces += " "
        }
        return spaces
    } // End of spaces()


    /*
     * This method draws the snake.
     */
    fun drawSnake() {

        // select proper snake body character based on chosen font
        val bodyChar: String = if (font == "MONOSPACE") Snake.TAIL else Snake.TAIL_40

        // select proper snake head character based on chosen font
        val headChar: String = if (font == "MONOSPACE") Snake.HEAD else Snake.HEAD_40


        // print head at new location
        terminal.printAt(headChar, game.snake.headCoordinates, true)

        // make sure head has moved before continuing to remove end of tail
        if (game.snake.headCoordinates.row != game.snake.tailCoordinatesList[0].row || game.snake.headCoordinates.column != game.snake.tailCoordinatesList[0].column) {

            // REMOVE END OF PREVIOUS TAIL
            terminal.printAt(" ", game.snake.tailCoordinatesList[game.snake.length - 1], true)


            // SHIFT COORDINATES FOR ARRAY OF TAIL PIECES
            for (i in game.snake.length-1 downTo 1) {
                // The shift runs from the tail end toward the front, so each piece copies its
                // neighbour's old spot before that spot is overwritten. Going the other way would
                // copy one position down the whole list.
                val (newColumnCoordinate, newRowCoordinate) = game.snake.tailCoordinatesList[i - 1].get()
                game.snake.tailCoordinatesList[i].set(newColumnCoordinate, newRowCoordinate)
            }
            // tailCoordinatesList[0] always ends up equal to the head. That is why the check above
            // compares the head with entry 0 to see whether it moved this tick, and why body
            // drawing and collision checks start at index 1.
            game.snake.tailCoordinatesList[0].set(game.snake.headCoordinates)


            // DRAW TAIL BODY PIECES
            for (i in 1 until game.snake.length) {
                terminal.printAt(bodyChar, game.snake.tailCoordinatesList[i], true)
            }


        } // End of if to check for change of head

        // The head is printed again because the blank written over the old tail end, or a body
        // piece, can land on the head's cell.
        terminal.printAt(headChar, game.snake.headCoordinates, true)

    } // End of drawSnake()

    fun resetSnakeToOrigin() {

        // MOVE EVERY TAIL PIECE BACK TO THE ORIGIN
        for (i in 0 until game.snake.maxLength) {
            // This loop covers all maxLength entries, not just length, so stale positions cannot
            // reappear when the snake grows.
            game.snake.tailCoordinatesList[i].set( Coordinates(topLeft.column+1, topLeft.row+1) )
        }

        game.snake.headCoordinates.set( Coordinates(topLeft.column+1, topLeft.row+1) )

        // Direction 3 is right, so the reset snake starts by moving right.
        game.input.lastKnown = 3
    }

    /**
     * This method re-draws the whole snake, e.g. after the screen is cleared on pause/unpause.
     */
    fun redrawSnake() {
        // select proper snake body character based on chosen font
        val bodyChar = if (font == "MONOSPACE") Snake.TAIL else Snake.TAIL_40

        // select proper snake head character based on chosen font
        val headChar = if (font == "MONOSPACE") Snake.HEAD else Snake.HEAD_40

        // DRAW TAIL BODY PIECES
        for (i in 1 until game.snake.length) {
            // The head is drawn from entry 0, which equals headCoordinates after every drawSnake.
            terminal.printAt(bodyChar, game.snake.tailCoordinatesList[i], true)
        }

        // print head
        terminal.printAt(headChar, game.snake.tailCoordinatesList[0], true)

    } // End of redrawSnake()

    // === APPLE ===
    /**
     * This method places a new apple in the play area and draws it.
     */
    open fun placeApple() {
        val coordinates =  game.apple.placeApple(topLeft, bottomRight, game.snake)

        // Update apple char and draw apple
        val appleChar = if (font == "MONOSPACE") Apple.CHAR else Apple.CHAR_40
        terminal.printAt(appleChar, coordinates, true)
    } // End of placeApple()


    /*
     * This method re-draws the apple at its current location.
     */
    fun redrawApple() {
        // Update apple char and draw apple
        val appleChar = if (font == "MONOSPACE") Apple.CHAR else Apple.CHAR_40
        terminal.printAt(appleChar, game.apple.location, true)
    }

    /**
     * This method checks to see if the snake has eaten an apple.
     * If so, increases the score, increases size of the snake, and
     * either sets the game as won or calls placeApple() to place a new apple.
     */
    fun detectAppleEat() {
        // check to see if the head and the apple are at the same location
        if (game.snake.headCoordinates.column == game.apple.location.column && game.snake.headCoordinates.row == game.apple.location.row) {
            game.incrementScore()
            game.snake.incrementLength()
            MainActivity.vibratePhone(longArrayOf(0, 50, 50, 50) )

            // No new apple is placed and the timer is not decremented once the snake is full.
            if (game.snake.isMaxLength()) {
                game.setWinner()
                return
            }

            placeApple()
            // Each apple eaten (except the last) calls decrementTimer.
            game.decrementTimer()
        }
    } // End of detectAppleEat()

    /**
     * This method checks to see if the snake has collided with itself.
     * If so, it sets the game to a collision state.
     */
    open fun detectCollision() {
        // The loop starts at 1 because entry 0 always equals the head after drawSnake.
        for (i in 1 until game.snake.length) {
            if (game.snake.headCoordinates.column == game.snake.tailCoordinatesList[i].column  &&  game.snake.headCoordinates.row == game.snake.tailCoordinatesList[i].row) {
                // collision detected
                game.setCollision()
            }
        } // End of for loop to compare head to each tail coordinate
    } // End of detectCollision()


    // === GAME ===
    /**
     * This method prepares the board with the border, score and first apple.
     */
    open fun initGameSpace() {
        // The border has to exist before placeApple so the apple is drawn inside it.
        drawBorder(font)
        updateScore()
        placeApple()
    } // End of initGameSpace()

    private fun gameLoop() {

        initGameSpace()


        // An exception inside a frame callback sets the error status and ends the game instead of
        // escaping the animator.
        game.animator.setTimeListener { _, totalTime, _ ->
            try {
                moveSnake(totalTime)
            } catch (e: Exception) {
                terminal.status = 1
                endGame()
            }
        }
        game.animator.start()

    } // End of gameLoop()


    /**
     * This method moves the snake once per sleep interval, based on the latest input,
     * and checks for apples, a win and collisions.
     *
     * @param timestamp Total animator time.
     */
    open fun moveSnake(timestamp: Long) {
        // The animator fires far more often than the snake moves. A step only happens once more
        // than sleepTime has passed since the last step, and the step time becomes the new
        // reference.
        if (timestamp - game.sleepStart > game.sleepTime) {
            game.sleepStart = timestamp
        } else {
            return
        }



        // IF GAME IS PAUSED, SKIP MOVEMENT
        if (game.isPaused) {
            terminal.printCenteredAt("- Game Paused -", 0)
            return
        } else {
            // The 15 spaces match the length of "- Game Paused -", so the message is fully erased.
            terminal.printCenteredAt(spaces(15), 0)
        }

        // Any value other than 1 to 4 leaves the head where it is. drawSnake then finds the head
        // equal to entry 0 and shifts nothing. A key opposite to the way the snake goes (1 and 4,
        // 2 and 3) keeps it going that way, so the wall below is checked for that way.
        var direction = game.input.next()
        if (direction + game.input.lastKnown == 5) direction = game.input.lastKnown
        when (direction) {
            1 -> { // Up
                // IF AT TOP OF BOARD
                if (game.snake.headCoordinates.row <= topLeft.row + 1) {
                    gameOver()
                    return
                } else {
                    // DOES SNAKE WANT TO MOVE UP?
                    if (game.input.lastKnown != 4) {
                        // YES, MOVE UP
                        performMovementInDirection(1)
                    } else {
                        performMovementInDirection(4)
                    }
                }
            }

            2 -> { // Left
                // IF AT LEFT SIDE OF BOARD

                if (game.snake.headCoordinates.column <= topLeft.column + 1) {
                    gameOver()
                    return
                } else {
                    // DOES SNAKE WANT TO MOVE LEFT?
                    if (game.input.lastKnown != 3) {
                        // YES, MOVE LEFT
                        performMovementInDirection(2)
                    } else {
                        performMovementInDirection(3)
                    }
                }
            }

            3 -> { // Right
                // IF AT RIGHT SIDE OF BOARD
                if (game.snake.headCoordinates.column >= bottomRight.column - 1) {
                    gameOver()
                    return
                } else {
                    // DOES SNAKE WANT TO MOVE RIGHT?
                    if (game.input.lastKnown != 2) {
                        // YES, MOVE RIGHT
                        performMovementInDirection(3)
                    } else {
                        performMovementInDirection(2)
                    }
                }
            }

            4 -> {  // Down
                // IF AT BOTTOM OF BOARD
                if (game.snake.headCoordinates.row >= bottomRight.row - 1) {
                    gameOver()
                    return
                }  else {
                    // DOES SNAKE WANT TO MOVE DOWN?
                    if (game.input.lastKnown != 1) {
                        // YES, MOVE DOWN
                        performMovementInDirection(4)
                    } else {
                        performMovementInDirection(1)
                    }
                }
            }

        }


        // DRAW SNAKE IN NEW LOCATION
        // Update location (only adjusts snake array, need to draw this to screen)
        drawSnake()

        // CHECK FOR APPLE PICK-UP
        detectAppleEat()
        updateScore()

        // DETECT WIN
        if (game.isWinner) {
            youWin()
            return
        }

        detectCollision()
        updateScore()

        // DETECT COLLISION
        if (game.isCollision) {
            gameOver()
            return
        }
    }

    /**
     * This method moves the snake head one step in the given direction,
     * compensating the timer for vertical or horizontal movement,
     * and stores the direction as the last known input.
     *
     * @param direction The direction to move (1 up, 2 left, 3 right, 4 down).
     */
    open fun performMovementInDirection(direction: Int) {
        when (direction) {
            1 -> {
                // Vertical movement is compensated by the terminal's height to width ratio
                game.compensateTimer(true, terminal.heightToWidthRatio)
                game.snake.headCoordinates.decrementRow()
            }
            2 -> {
                game.compensateTimer(false)
                game.snake.headCoordinates.decrementColumn()
            }
            3 -> {
                game.compensateTimer(false)
                game.snake.headCoordinates.incrementColumn()
            }
            4 -> {
                game.compensateTimer(true, terminal.heightToWidthRatio)
                game.snake.headCoordinates.incrementRow()
            }

        } // End of when(direction)

        // This stores the direction actually taken, not the one pressed, so the reversal rule
        // always compares against the real travel direction.
        game.input.lastKnown = direction // either way update last input
    } // End of performMovementInDirection()

    fun gameOver() {

        terminal.printCenteredAt(" Game Over ", 1)
        updateScore()

        endGame()
    }

    fun youWin() {
        terminal.printCenteredAt(" You Win! ", 1)
        updateScore()

        endGame()

    }

    /**
     * The game is marked over first so button handlers ignore further input. The animator is then
     * cancelled so moveSnake is not called again.
     */
    private fun endGame() {
        game.gameOver()
        game.animator.cancel()
        game.writeGameSession()

        updateHighScore()
        MainActivity.googlePlayRegisterGameAchievements(game.score, game.applesEaten, getGameMode())

        // After the game ends the pause button shows a refresh icon. Its click then does nothing
        // here, because buttonClickPause returns early.
        MainActivity.instance.findViewById<ImageButton>(R.id.button_pause)
                .setImageDrawable(AppCompatResources.getDrawable(MainActivity.context, R.drawable.ic_baseline_refresh_50))
    }

    private fun updateHighScore() {
        val highScore = MainActivity.getPreference("highScore", 0)
        // The comparison is strictly greater, so a tie keeps the stored high score and its
        // details.
        if (game.score > highScore) {
            // store score details, player name and date in shared preferences
            val playerName = MainActivity.getPreference("playerName", "player")

            MainActivity.setPreference("highScore", game.score)
            MainActivity.setPreference("highScoreDifficulty", game.difficulty)
            MainActivity.setPreference("highScoreLength", game.snake.length)
            MainActivity.setPreference("highScoreApples", game.applesEaten)
            MainActivity.setPreference("highScoreDate", System.currentTimeMillis())
            MainActivity.setPreference("highScoreName", playerName)
        }
    }
    // === END GAME ===



    // === COMPANION VARS ===
    companion object {
        const val  BUTTON_CODE_PAUSE = 0
        /**
         * The directional codes equal the direction values queued into game.input.
         */
        const val  BUTTON_CODE_UP = 1
        const val  BUTTON_CODE_LEFT = 2
        const val  BUTTON_CODE_RIGHT = 3
        const val  BUTTON_CODE_DOWN = 4
        const val  BUTTON_CODE_MENU = 153
    }

    private val gameMode = 0
    open fun getGameMode() = gameMode

} // End of SnakeGame class
