/*
 * Stores an apple's position and score value and moves it to a random free cell. placeApple keeps
 * drawing cells until one matches no tail coordinate of the snake. It then overwrites the existing
 * location object, so holders of that reference see the move.
 */
package dev.zenbevia.smp.snake.game

import dev.zenbevia.smp.snake.terminal.Coordinates
import kotlin.math.floor

class Apple(adder: Int) {
    private val TAG = "Apple"

    companion object {
        const val CHAR = "@"
        const val CHAR_40 = "\u00f3"
    }

    var location: Coordinates
    var scoreAdder: Int

    init {
        location = Coordinates(0,0)
        scoreAdder = adder
    }

    fun get() = location

    fun placeApple(topLeft: Coordinates, bottomRight: Coordinates, snake: Snake) : Coordinates {
        // place the apple somewhere where the snake isn't
        var occupied : Boolean
        var randomRow : Int
        var randomColumn : Int

        do {
            // With topLeft column 0 and bottomRight column 10, this is 2 + floor(r*8), giving
            // columns 2 to 9; rows follow the same rule.
            randomColumn = topLeft.column + 2 + floor(Math.random() * (bottomRight.column - topLeft.column - 2)).toInt()
            randomRow = topLeft.row + 2 + floor(Math.random() * (bottomRight.row - topLeft.row - 2)).toInt()

            occupied = false
            snake.tailCoordinatesList.forEach {
                if (randomColumn == it.column && randomRow == it.row) {
                    occupied = true
                }
            }
        } while (occupied)

        location.column = randomColumn
        location.row = randomRow

        return location
    }
}
