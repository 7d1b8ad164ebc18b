/*
 * Builds a grid of text cells, one TextView per column and row, inside two layouts taken from the
 * activity, and runs a character console on that grid. Cell sizes come from the display metrics
 * and the orientation, and the same arithmetic runs in init and again in resizeTerminalWindow.
 * Print and its variants write each character both into displayData, keyed by Coordinates.toKey(),
 * and into the matching view, which is found through the tags "row_r" and "char_r_c". Scrolling
 * rebuilds the views from displayData. cursorLocation is the single shared write position that
 * every print, caret and backspace call moves. inputText polls keyboardInput on every animation
 * frame and hands the terminal to TerminalCommands.processInput when Enter is pressed.
 */
package dev.zenbevia.smp.snake.terminal

import android.animation.TimeAnimator
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import dev.zenbevia.smp.snake.MainActivity
import dev.zenbevia.smp.snake.R
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

class Terminal(val columns: Int, val rows: Int) {
    private val TAG = "Terminal"
    /**
     * The first value of each pair is the name stored in preferences and matched in init. The
     * second is a six-digit RGB hex value with no alpha; determineAlpha supplies the two leading
     * digits, which makes an #AARRGGBB string for Color.parseColor.
     */
    val COLOR_GREEN = Pair("GREEN","1AC212")
    val COLOR_AMBER = Pair("AMBER","FCB31A")
    val COLOR_WHITE = Pair("WHITE","FFFFFF")
    val COLOR_HIGHCONTRAST = Pair("HIGHCONTRAST","FFFF00")
    var terminalColor = COLOR_AMBER
    var terminalFont: Pair<String, Typeface> = Pair("MONOSPACE", Typeface.MONOSPACE)
    /**
     * Holds the column and row of the next write. When omitNewLines is set, the column can run
     * past the last column, and print then skips writing those characters.
     */
    private var cursorLocation = Coordinates(0,0)
    private val container: RelativeLayout = MainActivity.instance.findViewById(R.id.terminal_container)
    private val terminal: RelativeLayout = MainActivity.instance.findViewById(R.id.terminal)
    var displayWidth = MainActivity.resources.displayMetrics.widthPixels
    var displayHeight = MainActivity.resources.displayMetrics.heightPixels
    /**
     * Gets one entry per cell in init, starting as a space, and is the source that refreshScreen
     * and scrollTerminalContents redraw from.
     */
    private val displayData = HashMap<Int, TerminalChar>()
    var keyboardInput = KeyboardInput()
    var status = 0
    private var containerHeight: Int
    private var containerWidth: Int
    /**
     * Both values come from integer division, so any leftover pixels stay unused at the right and
     * bottom edges.
     */
    private var rowHeight: Int
    private var charBoxWidth: Int

    init {
        if (columns < 30) throw Exception("Minimum of 30 columns.")
        if (columns > 100) throw Exception("Maximum of 100 columns.")
        if (rows < 15) throw Exception("Minimum of 15 rows required.")
        if (rows > 100) throw Exception("Maximum of 100 rows.")

        // In landscape the height sets the size and the width is capped at two thirds of the
        // screen; portrait is the mirror case. For a 1080x2340 portrait screen where 20dp is 60px,
        // baseSize is 1020, which is below 2340/3*2 = 1560, so the container is 1020x1020.
        val baseSize = if (MainActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayHeight - MainActivity.dpToPx(45)
        } else {
            displayWidth - MainActivity.dpToPx(20)
        }
        containerHeight = if (MainActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            baseSize
        } else {
            // The division happens before the multiplication, so a height of 1000 gives 666 rather
            // than 667.
            if (baseSize > (displayHeight / 3 * 2)) displayHeight / 3 * 2 else baseSize
        }
        containerWidth = if (MainActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (baseSize > (displayWidth / 3 * 2)) displayWidth / 3 * 2 else baseSize
        } else {
            baseSize
        }
        val terminalHeight = containerHeight - MainActivity.dpToPx(20)
        val terminalWidth = containerWidth - MainActivity.dpToPx(20)
        // For example, a terminal 960px tall with 20 rows gets 48px rows.
        rowHeight = terminalHeight / rows
        charBoxWidth = terminalWidth / columns

        container.layoutParams.height = containerHeight
        container.layoutParams.width = containerWidth
        // The params object is assigned back to itself so that the view applies the changed fields
        // and lays itself out again. Only mutating the fields would not trigger that.
        container.layoutParams = container.layoutParams

        terminal.layoutParams.height = terminalHeight
        terminal.layoutParams.width = terminalWidth
        terminal.layoutParams = terminal.layoutParams

        // Load preferences
        // An unknown stored name leaves the amber default.
        when (MainActivity.getPreference("terminalColor", COLOR_AMBER.first)) {
            COLOR_GREEN.first -> terminalColor = COLOR_GREEN
            COLOR_AMBER.first -> terminalColor = COLOR_AMBER
            COLOR_WHITE.first -> terminalColor = COLOR_WHITE
            COLOR_HIGHCONTRAST.first -> terminalColor = COLOR_HIGHCONTRAST
        }
        // Resources.getFont needs API 26, so older devices always keep the monospace default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (MainActivity.getPreference("terminalFont", "MONOSPACE")) {
                "MONOSPACE" -> terminalFont = Pair("MONOSPACE", Typeface.MONOSPACE)
                "FORTYSEGMENT" -> terminalFont = Pair("FORTYSEGMENT", MainActivity.resources.getFont(R.font.forty_segment_lcd))
            }
        }

        // Build array of coordinates and lines in the terminal and render display
        for(row in (0 until rows)) {
            // Each row must be added to terminal at the end of its own iteration, because the next
            // row looks it up by tag to place itself BELOW it. Changing that order would make the
            // cast on a null lookup throw.
            val rowLayout = RelativeLayout(MainActivity.context)
            rowLayout.id = View.generateViewId()
            rowLayout.tag = "row_${row}"
            rowLayout.setPaddingRelative(MainActivity.dpToPx(3),0,0,0)
            val rowLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
            if (row != 0) {
                rowLayoutParams.addRule(RelativeLayout.BELOW, (terminal.findViewWithTag("row_${row - 1}") as RelativeLayout).id)
            }

            for(column in (0 until columns)) {
                val coordinate = Coordinates(column, row)
                displayData[coordinate.toKey()] = TerminalChar(coordinate, ' ')
                val textView = TextView(MainActivity.context)
                textView.id = View.generateViewId()
                textView.tag = "char_${coordinate.row}_${coordinate.column}"
                val textViewLayoutParams = RelativeLayout.LayoutParams(charBoxWidth, rowHeight)
                if (coordinate.column != 0) {
                    // As with rows, each cell is placed RIGHT_OF the previous cell, which must
                    // already have been added to rowLayout.
                    textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, (rowLayout.findViewWithTag("char_${coordinate.row}_${coordinate.column - 1}") as TextView).id)
                }
                textView.typeface = terminalFont.second
                // setTextSize takes sp, and the size scales with the cell width. A 24px cell at
                // density 3 gives 24 / (3/1.75) = 14sp.
                textView.textSize = (charBoxWidth / (MainActivity.resources.displayMetrics.density / 1.75)).toFloat()
                textView.includeFontPadding = false
                textView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                textView.setTextColor(Color.parseColor("#${determineAlpha(row, column, rows, columns)}${terminalColor.second}"))
                rowLayout.addView(textView, textViewLayoutParams)
            }

            terminal.addView(rowLayout, rowLayoutParams)
        }
    }

    private fun determineAlpha(row: Int, column: Int, rowCount: Int, columnCount: Int): String {
        if (this.terminalColor.first == COLOR_HIGHCONTRAST.first) {
            // High contrast mode always returns 255 alpha
            return "FF"
        } else {
            // Calculate displayData alpha value as percentage of the distance from the center:
            // A value of 16 == 100% of max value
            val rowCenter = rowCount / 2
            val columnCenter = columnCount / 2
            val rowDistance = abs(row - rowCenter)
            val columnDistance = abs(column - columnCenter)
            // Distances are cut to Int before the ratio. With 20 rows and 40 columns the centre is
            // (10, 20) and maxDistance is 22, so cell (0, 0) gives 22/22*16 = 16 and the "AF"
            // floor, while the centre gives "FF".
            val distance = sqrt(rowDistance.toDouble().pow(2) + columnDistance.toDouble().pow(2)).toInt()
            // maxDistance cannot be zero, because the 15-row minimum makes rowCenter at least 7.
            // Because no cell is farther from the centre than the corner, the ratio stays at or
            // below 1 and alphaValue stays between 0 and 16.
            val maxDistance = (sqrt(rowCenter.toDouble().pow(2) + columnCenter.toDouble().pow(2))).toInt()
            val distanceRatio = distance.toDouble() / maxDistance
            val alphaValue = (distanceRatio.times(16)).toInt()
            // Darkest opaque value is 175 == AF
            return when (alphaValue) {
                // Each step below full opacity lowers alpha by about 5, and 16 falls through to
                // the else branch.
                0, 1 -> "FF"
                2 -> "FA"
                3 -> "F5"
                4 -> "EF"
                5 -> "EA"
                6 -> "E5"
                7 -> "DF"
                8 -> "DA"
                9 -> "D5"
                10 -> "CF"
                11 -> "CA"
                12 -> "C5"
                13 -> "BF"
                14 -> "BA"
                15 -> "B5"
                else -> "AF"
            }
        }
    }

    /**
     * Repeats the sizing in init, but takes the orientation from the caller instead of the current
     * configuration. It then resizes every row and cell in place, so all views and text survive
     * the change.
     */
    fun resizeTerminalWindow(orientation: Int) {
        displayWidth = MainActivity.resources.displayMetrics.widthPixels
        displayHeight = MainActivity.resources.displayMetrics.heightPixels
        val baseSize = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayHeight - MainActivity.dpToPx(45)
        } else {
            displayWidth - MainActivity.dpToPx(20)
        }
        val newContainerHeight = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            baseSize
        } else {
            if (baseSize > (displayHeight / 3 * 2)) displayHeight / 3 * 2 else baseSize
        }
        val newContainerWidth = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (baseSize > (displayWidth / 3 * 2)) displayWidth / 3 * 2 else baseSize
        } else {
            baseSize
        }
        val terminalHeight = newContainerHeight - MainActivity.dpToPx(20)
        val terminalWidth = newContainerWidth - MainActivity.dpToPx(20)
        val newRowHeight = terminalHeight / rows
        val newCharBoxWidth = terminalWidth / columns
        rowHeight = newRowHeight
        charBoxWidth = newCharBoxWidth
        container.layoutParams.height = newContainerHeight
        container.layoutParams.width = newContainerWidth
        container.layoutParams = container.layoutParams

        terminal.layoutParams.height = terminalHeight
        terminal.layoutParams.width = terminalWidth
        terminal.layoutParams = terminal.layoutParams

        for(row in (0 until rows)) {
            val rowLayout = terminal.findViewWithTag("row_${row}") as RelativeLayout
            rowLayout.layoutParams.height = newRowHeight
            // Gives rows an explicit pixel width, replacing the MATCH_PARENT set in init.
            rowLayout.layoutParams.width = terminalWidth
            rowLayout.layoutParams = rowLayout.layoutParams

            for(column in (0 until columns)) {
                val textView = rowLayout.findViewWithTag("char_${row}_${column}") as TextView
                textView.layoutParams.height = newRowHeight
                textView.layoutParams.width = newCharBoxWidth
                textView.layoutParams = textView.layoutParams
                textView.textSize = (newCharBoxWidth / (MainActivity.resources.displayMetrics.density / 1.75)).toFloat()
            }
        }
    }

    /**
     * Expects six RGB hex digits, like the second value of the colour pairs. determineAlpha still
     * checks the terminalColor field, not this argument, when it decides on the high-contrast
     * branch. This method does not change that field.
     */
    fun changeTerminalColor(color: String) {
        for(row in (0 until rows)) {
            val rowLayout = terminal.findViewWithTag("row_${row}") as RelativeLayout
            for(column in (0 until columns)) {
                val textView = rowLayout.findViewWithTag("char_${row}_${column}") as TextView
                textView.setTextColor(Color.parseColor("#${determineAlpha(row, column, rows, columns)}${color}"))
            }
        }
    }

    /**
     * Changes the views only. insertCaret and displayTest still choose their glyph from
     * terminalFont.first.
     */
    fun changeTerminalFont(font: Typeface) {
        for(row in (0 until rows)) {
            val rowLayout = terminal.findViewWithTag("row_${row}") as RelativeLayout
            for(column in (0 until columns)) {
                val textView = rowLayout.findViewWithTag("char_${row}_${column}") as TextView
                textView.typeface = font
            }
        }
    }

    private fun insertNewLine() {
        cursorLocation.incrementRow()
        // Reaching row == rows scrolls the contents up, and scrolling steps the cursor back to the
        // last row. The column reset comes after so that it applies to the row the cursor ends on.
        if (cursorLocation.row == rows) scrollTerminalContents()
        cursorLocation.column = 0
    }

    /**
     * Erases the caret at the current position before moving. From column 0 it wraps to the last
     * column of the previous row. It returns false only at (0, 0), where nothing is cleared.
     */
    private fun backspace(): Boolean {
        removeCaret()
        if (cursorLocation.column == 0) {
            if (cursorLocation.row == 0) {
                return false
            }
            cursorLocation.decrementRow()
            cursorLocation.column = columns - 1
        } else {
            cursorLocation.decrementColumn()
        }
        val rowLayout = terminal.findViewWithTag("row_${cursorLocation.row}") as RelativeLayout
        val textView = rowLayout.findViewWithTag("char_${cursorLocation.row}_${cursorLocation.column}") as TextView
        // Blanks the cell in both displayData and the view, so a later refreshScreen does not
        // bring the character back.
        displayData[Coordinates(cursorLocation.column, cursorLocation.row).toKey()]?.set(' ')
        textView.text = " "
        return true
    }

    private fun scrollTerminalContents() {
        // The shifted cells go into a separate map, because writing into displayData while
        // iterating over it would modify the map mid-loop and could move a cell up twice.
        val backup = HashMap<Int, TerminalChar>()
        for((key, data) in displayData) {
            val column = data.location.column
            var row = data.location.row
            val char = data.character
            // Row 0 has no row above it, so its contents are dropped.
            if (row > 0) {
                backup[Coordinates(column, --row).toKey()] = TerminalChar(Coordinates(column, row), char)
            }
        }
        for(column in (0 until columns)) {
            // The bottom row is reset to spaces, because after the shift it would still hold a
            // copy of its old contents.
            backup[Coordinates(column, rows - 1).toKey()] = TerminalChar(Coordinates(column, rows - 1), ' ')
        }
        displayData.putAll(backup)
        refreshScreen()
        cursorLocation.decrementRow()
    }

    /**
     * Blanks every cell in both the data map and the views, then moves the cursor to the origin.
     */
    fun clearScreen() {
        for((key, data) in displayData) {
            val column = data.location.column
            val row = data.location.row
            val rowLayout = terminal.findViewWithTag("row_${row}") as RelativeLayout
            val textView = rowLayout.findViewWithTag("char_${row}_${column}") as TextView
            displayData[key]?.set(' ')
            textView.text = " "
        }
        cursorLocation.set(Coordinates(0, 0))
    }

    private fun refreshScreen() {
        // Redraws every cell from displayData. A caret drawn by insertCaret is overwritten
        // because it is never stored.
        for((key, data) in displayData) {
            val column = data.location.column
            val row = data.location.row
            val char = data.character
            val rowLayout = terminal.findViewWithTag("row_${row}") as RelativeLayout
            val textView = rowLayout.findViewWithTag("char_${row}_${column}") as TextView
            textView.text = char.toString()
        }
    }

    private fun incrementCharPos(omitNewLines: Boolean = false) {
        cursorLocation.incrementColumn()
        // When omitNewLines is true, the column keeps growing past the grid instead of wrapping.
        if (cursorLocation.column >= columns && !omitNewLines) insertNewLine()
    }

    private fun setCharPos(row: Int, column: Int) {
        cursorLocation.set(column, row)
    }

    private fun insertCaret() {
        // A cursor left at or past the last column is moved on first, which wraps it to the next
        // line before the caret is drawn.
        if (cursorLocation.column >= columns || cursorLocation.row >= rows || cursorLocation.column < 0 || cursorLocation.row < 0) incrementCharPos()
        val rowLayout = terminal.findViewWithTag("row_${cursorLocation.row}") as RelativeLayout
        val textView = rowLayout.findViewWithTag("char_${cursorLocation.row}_${cursorLocation.column}") as TextView
        // The caret is drawn only in the view and is never stored in displayData.
        textView.text = when (terminalFont.first == "MONOSPACE") {
            true -> KeyboardInput.CARET
            false -> KeyboardInput.CARET_40
        }
    }

    /**
     * Writes a space into the view only, with displayData untouched. Every caller runs it before
     * the cursor moves away from the caret.
     */
    private fun removeCaret() {
        val rowLayout = terminal.findViewWithTag("row_${cursorLocation.row}") as RelativeLayout
        val textView = rowLayout.findViewWithTag("char_${cursorLocation.row}_${cursorLocation.column}") as TextView
        textView.text = " "
    }

    fun print(data: String, omitNewLines: Boolean = false) {
        data.forEach {
            // The nullable casts let a cursor outside the grid look up nothing instead of
            // throwing.
            val rowLayout = terminal.findViewWithTag("row_${cursorLocation.row}") as RelativeLayout?
            val textView = rowLayout?.findViewWithTag("char_${cursorLocation.row}_${cursorLocation.column}") as TextView?
            if (it == '\n') {
                // With omitNewLines set, a newline is dropped instead of being written as a
                // character.
                if (!omitNewLines) insertNewLine()
                return@forEach
            }
            // Characters that fall outside the grid are skipped, but the cursor still advances.
            // With 100 columns, printAt("ABC", 0, 98, true) writes A at 98 and B at 99, and drops
            // C at column 100.
            if (cursorLocation.column < columns && cursorLocation.row < rows && cursorLocation.column >= 0 && cursorLocation.row >= 0) {
                displayData[Coordinates(cursorLocation.column, cursorLocation.row).toKey()]?.set(it)
                textView?.text = it.toString()
            }
            incrementCharPos(omitNewLines)
        }
    }

    fun println(data: String) {
        print("$data\n")
    }

    fun printAt(data: String, row: Int, column: Int, omitNewLines: Boolean = false) {
        setCharPos(row, column)
        print(data, omitNewLines)
    }

    fun printAt(data: String, coordinates: Coordinates, omitNewLines: Boolean = false) {
        setCharPos(coordinates.row, coordinates.column)
        print(data, omitNewLines)
    }

    fun printlnAt(data: String, row: Int, column: Int) {
        printAt("$data\n", row, column)
    }

    fun printlnAt(data: String, coordinates: Coordinates) {
        printAt("$data\n", coordinates)
    }

    /**
     * Writes the text centred on the cursor's row, then leaves the cursor at column 0 of the next
     * row, scrolling if that row was the last.
     */
    fun printCentered(data: String) {
        printCenteredAt(data, cursorLocation.row)
        insertNewLine()
    }

    fun printCenteredAt(data: String, row: Int) {
        // Both divisions are integer divisions, so floor changes nothing. With 40 columns, "HELLO"
        // starts at 20 - 2 = 18. Text longer than the grid starts at a negative column, and print
        // skips those leading characters.
        val column = floor((columns / 2).toDouble() - (data.length / 2)).toInt()
        setCharPos(row, column)
        print(data, true)
    }

    fun displayTest() {
        val char = when (terminalFont.first == "MONOSPACE") {
            true -> "\u2588"
            false -> "\u00A7"
        }
        for (i in 0 until rows) {
            // omitNewLines keeps each full row from wrapping or scrolling.
            printAt(char.repeat(columns), i, 0, true)
        }
        // Rewrites the last row with two fewer characters and no omitNewLines, so nothing wraps.
        // The cursor ends at column columns - 2 of the bottom row.
        printAt(char.repeat(columns - 2), rows - 1, 0)
    }

    /**
     * Shows the prompt and caret and turns on keyboard input. A TimeAnimator then calls the
     * listener once per animation frame, and each call handles at most one code from
     * keyboardInput.next().
     */
    fun inputText(callback: (status: Int) -> Unit) {
        print(KeyboardInput.PROMPT)
        insertCaret()
        keyboardInput.acceptInput(true)
        val inputValidator = TimeAnimator()
        inputValidator.setTimeListener { _, _, _ ->
            val next = keyboardInput.next()
            // A code of 0 is treated as no key waiting for this frame.
            if (next == 0) return@setTimeListener
            // Backspace
            if (next == KeyboardInput.BUTTON_CODE_BACKSPACE) {
                backspace()
                insertCaret()
                return@setTimeListener
            }
            // Enter
            if (next == KeyboardInput.BUTTON_CODE_ENTER) {
                removeCaret()
                print("\n")
                // Input stays off while processInput runs. A null result prints a new prompt and
                // turns input back on. Any other result stops the animator and passes that status
                // to the callback, so the listener does not run again.
                keyboardInput.acceptInput(false)
                val inputStatus = TerminalCommands.processInput(this@Terminal)
                if (inputStatus == null) {
                    print(KeyboardInput.PROMPT)
                    insertCaret()
                    keyboardInput.clear()
                    keyboardInput.acceptInput(true)
                } else {
                    inputValidator.cancel()
                    keyboardInput.clear()
                    callback(inputStatus)
                }
            } else {
                // Every code other than 0, backspace and enter is converted and printed, and the
                // caret is then redrawn after it.
                print(KeyboardInput.keyCodeToChar(next))
                insertCaret()
            }
        }
        inputValidator.start()
    }

    /**
     * Returns charBoxWidth divided by rowHeight, so 24px cells in 48px rows give 0.5. It reflects
     * the latest resize.
     */
    val heightToWidthRatio: Double get() {
        return (charBoxWidth.toDouble() / rowHeight)
    }
}
