/*
 * Pairs a changeable character with a fixed location reference; toString shows both.
 */
package dev.zenbevia.smp.snake.terminal

class TerminalChar(val location: Coordinates, character: Char) {

    var character: Char = character

    fun set(c: Char) { character = c }

    override fun toString(): String {
        return "[${location}: ${character}]"
    }
}
