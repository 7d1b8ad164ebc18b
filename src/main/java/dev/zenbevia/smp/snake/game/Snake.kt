/*
 * Holds the snake's head position, its tail cells and its length measured against a cap, along
 * with the glyph constants for head and tail.
 */
package dev.zenbevia.smp.snake.game

import dev.zenbevia.smp.snake.terminal.Coordinates

class Snake(var length: Int, var maxLength: Int) {

    companion object {
        const val HEAD = "\u2588"
        const val TAIL = HEAD
        const val HEAD_40 = "\u00a4"
        const val TAIL_40 = "\u00d7"
    }

    var headCoordinates: Coordinates
    var tailCoordinatesList: ArrayList<Coordinates>

    init {
        headCoordinates = Coordinates(0,0)
        tailCoordinatesList = ArrayList<Coordinates>()
    }

    fun incrementLength() {
        this.length++
    }

    /**
     * Also true once length goes past maxLength, not only when the two are equal.
     */
    fun isMaxLength() = length >= maxLength
}
