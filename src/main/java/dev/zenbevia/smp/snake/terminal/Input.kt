/*
 * Queues integer inputs in arrival order; when the queue is empty, peek and next return lastKnown,
 * which nothing in this class changes.
 */
package dev.zenbevia.smp.snake.terminal

import java.util.LinkedList
import java.util.NoSuchElementException
import java.util.Queue

class Input {
    private val TAG = "Input"
    private val inputBuffer: Queue<Int> = LinkedList()
    /**
     * Callers assign this fallback themselves.
     */
    var lastKnown = 3

    fun peek(): Int {
        return inputBuffer.peek() ?: lastKnown
    }

    fun next(): Int {
        try {
            return inputBuffer.remove()
        } catch (ex: NoSuchElementException) {
            return lastKnown
        }
    }

    fun put(input: Int) {
        inputBuffer.add(input)
    }
}
