/*
 * Holds a mutable grid position where column is x and row is y, and converts it to and from a
 * single non-negative integer key. toKey and fromKey are inverses for non-negative coordinates, so
 * a position can serve as a map key and be restored later.
 */
package dev.zenbevia.smp.snake.terminal

import kotlin.math.floor
import kotlin.math.sqrt

class Coordinates(x: Int, y: Int) {
    private val TAG = "Coordinates"

    private var x: Int = x
    private var y: Int = y

    /**
     * row and column are views of the same y and x fields, so changing one through either name
     * changes the other too.
     */
    var row: Int
        get() = y
        set(value) { y = value }
    var column: Int
        get() = x
        set(value) { x = value }

    fun get(): Pair<Int, Int> = Pair(x,y)

    fun set(x: Int, y: Int) {
        this.column = x
        this.row = y
    }

    fun set(coordinates: Coordinates) {
        this.column = coordinates.column
        this.row = coordinates.row
    }

    fun incrementRow() {
        y++
    }

    fun decrementRow() {
        y--
    }

    fun incrementColumn() {
        x++
    }

    fun decrementColumn() {
        x--
    }

    override fun toString(): String {
        return "${x},${y}"
    }

    /**
     * Converts a row and column to a unique integer (Cantor pairing function).
     */
    fun toKey(): Int {
        // For x=1, y=2 the sum is 3, giving (3/2.0)*4 + 2 = 8; the double keeps the half-step
        // before truncation.
        return (((x + y)/2.0)*(x + y + 1) + y).toInt()
    }
    companion object {
        /**
         * Converts a value from {@link toKey} back to a {@link Coordinates}
         */
        fun fromKey(z: Int): Coordinates {
            // w is the diagonal x+y; for z=8, sqrt(65)≈8.06 gives w=3, t=6, y=2, x=1.
            var w = floor((sqrt((8*z + 1).toDouble()) - 1) / 2).toInt()
            var t = w*(w + 1) / 2
            var y = z - t
            var x = w - y
        
            return Coordinates(x, y)
        }
    }
}
