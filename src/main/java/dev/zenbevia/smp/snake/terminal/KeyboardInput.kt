/*
 * Records key codes into two buffers while input is enabled. displayBuffer keeps every accepted
 * code in arrival order for peek and next, while inputBuffer holds the line being typed as a stack
 * that Backspace edits. Enter only raises a flag and is not added to the line. getInput renders
 * the line oldest-first through keyCodeToChar. acceptInput(true) must be called before put records
 * anything, and clear empties both buffers without turning input off.
 */
package dev.zenbevia.smp.snake.terminal

import java.util.ArrayDeque
import java.util.Deque
import java.util.LinkedList
import java.util.NoSuchElementException
import java.util.Queue

class KeyboardInput {
    private val TAG = "KeyboardInput"

    /**
     * push and pop work at the head, so the newest key is first and getInput must walk it in
     * reverse.
     */
    private val inputBuffer: Deque<Int> = ArrayDeque<Int>()     // Buffer that maintains current and previous keyboard entries
    private val displayBuffer: Queue<Int> = LinkedList<Int>()   // FIFO buffer that stores key presses until they've been checked.

    /**
     * Stays true after Enter until clear is called, even if more keys arrive.
     */
    private var enterPressed = false
    val isEnterPressed: Boolean get() = enterPressed

    /**
     * False by default, so every put is ignored until acceptInput(true).
     */
    private var acceptInput = false
    val isAcceptingInput: Boolean get() = acceptInput
    fun acceptInput(enable: Boolean) { acceptInput = enable  }

    companion object {
        // Game characters
        const val CARET = "\u2588"  // Regular Block
        const val CARET_40 = "\u00a7"
        const val PROMPT = ":"

        // Key codes
        const val BUTTON_CODE_0 = 48
        /**
         * Digit and letter codes equal the ASCII values of the characters, so 65 is 'A'; Enter,
         * Space and Backspace also match their ASCII codes.
         */
        const val BUTTON_CODE_1 = 49
        const val BUTTON_CODE_2 = 50
        const val BUTTON_CODE_3 = 51
        const val BUTTON_CODE_4 = 52
        const val BUTTON_CODE_5 = 53
        const val BUTTON_CODE_6 = 54
        const val BUTTON_CODE_7 = 55
        const val BUTTON_CODE_8 = 56
        const val BUTTON_CODE_9 = 57
        const val BUTTON_CODE_A = 65
        const val BUTTON_CODE_B = 66
        const val BUTTON_CODE_C = 67
        const val BUTTON_CODE_D = 68
        const val BUTTON_CODE_E = 69
        const val BUTTON_CODE_F = 70
        const val BUTTON_CODE_G = 71
        const val BUTTON_CODE_H = 72
        const val BUTTON_CODE_I = 73
        const val BUTTON_CODE_J = 74
        const val BUTTON_CODE_K = 75
        const val BUTTON_CODE_L = 76
        const val BUTTON_CODE_M = 77
        const val BUTTON_CODE_N = 78
        const val BUTTON_CODE_O = 79
        const val BUTTON_CODE_P = 80
        const val BUTTON_CODE_Q = 81
        const val BUTTON_CODE_R = 82
        const val BUTTON_CODE_S = 83
        const val BUTTON_CODE_T = 84
        const val BUTTON_CODE_U = 85
        const val BUTTON_CODE_V = 86
        const val BUTTON_CODE_W = 87
        const val BUTTON_CODE_X = 88
        const val BUTTON_CODE_Y = 89
        const val BUTTON_CODE_Z = 90
        const val BUTTON_CODE_ENTER = 13
        const val BUTTON_CODE_SPACE = 32
        const val BUTTON_CODE_BACKSPACE = 8
        const val BUTTON_CODE_HYPHEN = 189
        const val BUTTON_CODE_DQUOTE = 222
        const val BUTTON_CODE_OPEN_P = 219
        const val BUTTON_CODE_CLOSED_P = 221

        /**
         * Matching is exact and lowercase, so "A" or an unknown name returns 0.
         */
        fun nameToKeyCode(name: String): Int {
            return when (name) {
                "zero" -> BUTTON_CODE_0
                "one" -> BUTTON_CODE_1
                "two" -> BUTTON_CODE_2
                "three" -> BUTTON_CODE_3
                "four" -> BUTTON_CODE_4
                "five" -> BUTTON_CODE_5
                "six" -> BUTTON_CODE_6
                "seven" -> BUTTON_CODE_7
                "eight" -> BUTTON_CODE_8
                "nine" -> BUTTON_CODE_9
                "a" -> BUTTON_CODE_A
                "b" -> BUTTON_CODE_B
                "c" -> BUTTON_CODE_C
                "d" -> BUTTON_CODE_D
                "e" -> BUTTON_CODE_E
                "f" -> BUTTON_CODE_F
                "g" -> BUTTON_CODE_G
                "h" -> BUTTON_CODE_H
                "i" -> BUTTON_CODE_I
                "j" -> BUTTON_CODE_J
                "k" -> BUTTON_CODE_K
                "l" -> BUTTON_CODE_L
                "m" -> BUTTON_CODE_M
                "n" -> BUTTON_CODE_N
                "o" -> BUTTON_CODE_O
                "p" -> BUTTON_CODE_P
                "q" -> BUTTON_CODE_Q
                "r" -> BUTTON_CODE_R
                "s" -> BUTTON_CODE_S
                "t" -> BUTTON_CODE_T
                "u" -> BUTTON_CODE_U
                "v" -> BUTTON_CODE_V
                "w" -> BUTTON_CODE_W
                "x" -> BUTTON_CODE_X
                "y" -> BUTTON_CODE_Y
                "z" -> BUTTON_CODE_Z
                "enter" -> BUTTON_CODE_ENTER
                "space" -> BUTTON_CODE_SPACE
                "backspace" -> BUTTON_CODE_BACKSPACE
                "hyphen" -> BUTTON_CODE_HYPHEN
                "double_quote" -> BUTTON_CODE_DQUOTE
                "open_paren" -> BUTTON_CODE_OPEN_P
                "closed_paren" -> BUTTON_CODE_CLOSED_P
                else -> 0
            }
        }

        /**
         * Letters come back uppercase; Enter, Backspace and unlisted codes give "", so they add
         * nothing to getInput.
         */
        fun keyCodeToChar(keyCode: Int): String {
            return when (keyCode) {
                BUTTON_CODE_0 -> "0"
                BUTTON_CODE_1 -> "1"
                BUTTON_CODE_2 -> "2"
                BUTTON_CODE_3 -> "3"
                BUTTON_CODE_4 -> "4"
                BUTTON_CODE_5 -> "5"
                BUTTON_CODE_6 -> "6"
                BUTTON_CODE_7 -> "7"
                BUTTON_CODE_8 -> "8"
                BUTTON_CODE_9 -> "9"
                BUTTON_CODE_A -> "A"
                BUTTON_CODE_B -> "B"
                BUTTON_CODE_C -> "C"
                BUTTON_CODE_D -> "D"
                BUTTON_CODE_E -> "E"
                BUTTON_CODE_F -> "F"
                BUTTON_CODE_G -> "G"
                BUTTON_CODE_H -> "H"
                BUTTON_CODE_I -> "I"
                BUTTON_CODE_J -> "J"
                BUTTON_CODE_K -> "K"
                BUTTON_CODE_L -> "L"
                BUTTON_CODE_M -> "M"
                BUTTON_CODE_N -> "N"
                BUTTON_CODE_O -> "O"
                BUTTON_CODE_P -> "P"
                BUTTON_CODE_Q -> "Q"
                BUTTON_CODE_R -> "R"
                BUTTON_CODE_S -> "S"
                BUTTON_CODE_T -> "T"
                BUTTON_CODE_U -> "U"
                BUTTON_CODE_V -> "V"
                BUTTON_CODE_W -> "W"
                BUTTON_CODE_X -> "X"
                BUTTON_CODE_Y -> "Y"
                BUTTON_CODE_Z -> "Z"
                BUTTON_CODE_SPACE -> " "
                BUTTON_CODE_HYPHEN -> "-"
                BUTTON_CODE_DQUOTE ->"\""
                BUTTON_CODE_OPEN_P -> "("
                BUTTON_CODE_CLOSED_P -> ")"
                else -> ""
            }
        }

    }

    /**
     * Returns the oldest key code without removing it, or 0 if none.
     */
    fun peek(): Int = displayBuffer.peek() ?: 0

   /**
    * Retrieves and removes the oldest key code.
    */
  fun next(): Int {
      // No key constant is 0, so a 0 result here or from peek means the buffer was empty unless 0
      // was put directly.
      var key: Int = 0
      try {
          key = displayBuffer.remove()
      } catch (ex: NoSuchElementException) {
        // Buffer empty; return 0
      }

       return key
   }

    fun put(input: Int) {
        // A disabled instance drops the key from both buffers and leaves the Enter flag alone.
        if (!acceptInput) return

        // Every accepted code, Enter and Backspace included, is queued for display before the line
        // is edited.
        displayBuffer.add(input)

        if (input == BUTTON_CODE_ENTER) {
            enterPressed = true
            return
        }

        // Backspace removes the newest character but is never pushed itself; on an empty line it
        // does nothing. Example: A, B, Backspace leaves the line "A".
        if (input == BUTTON_CODE_BACKSPACE) {
            if (inputBuffer.isNotEmpty()) {
                inputBuffer.pop()
            }

            return
        }

        inputBuffer.push(input)
    }

    fun getInput(): String {
        // descendingIterator walks from the oldest entry to the newest. Putting 72 then 73 leaves
        // the stack as [73, 72], which reads back as "HI".
        return inputBuffer.descendingIterator().asSequence()
            .map { keyCodeToChar(it) }
            .joinToString("")
    }

    /**
     * acceptInput is unchanged, so the instance keeps accepting or ignoring keys as before.
     */
    fun clear() {
        enterPressed = false
        inputBuffer.clear()
        displayBuffer.clear()
    }

}
