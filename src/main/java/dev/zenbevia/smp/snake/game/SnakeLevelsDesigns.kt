package dev.zenbevia.smp.snake.game

import dev.zenbevia.smp.snake.terminal.Coordinates

/**
 * The LEVELS designs. Each one covers the play area that SnakeGame.setPlayAreaLocation sets,
 * border included: 14 rows of 30 characters. Every character other than a space is an obstacle.
 * The snake starts at row 1, column 1 heading right, so row 1 stays free.
 */
object SnakeLevelsDesigns {
    private val designs = listOf(
        listOf(
            "                              ",
            "                              ",
            "                              ",
            "                              ",
            "     ####################     ",
            "                              ",
            "                              ",
            "                              ",
            "                              ",
            "     ####################     ",
            "                              ",
            "                              ",
            "                              ",
            "                              "
        ),
        listOf(
            "##########          ##########",
            "                              ",
            "#                            #",
            "#                            #",
            "#                            #",
            "#                            #",
            "                              ",
            "                              ",
            "#                            #",
            "#                            #",
            "#                            #",
            "#                            #",
            "#                            #",
            "##########          ##########"
        ),
        listOf(
            "              ##              ",
            "                              ",
            "              ##              ",
            "              ##              ",
            "              ##              ",
            "              ##              ",
            "    ######################    ",
            "              ##              ",
            "              ##              ",
            "              ##              ",
            "              ##              ",
            "              ##              ",
            "                              ",
            "              ##              "
        )
    )

    fun numberOfLevels() = designs.size

    /** The rows of a design; level counts from 0. */
    fun getLevel(level: Int): List<String> = designs[level]

    /** Every obstacle of a design, moved onto the terminal by the play area's top left corner. */
    fun getObstacleCoordinates(level: Int, topLeft: Coordinates): List<Coordinates> {
        val obstacles = ArrayList<Coordinates>()
        designs[level].forEachIndexed { row, line ->
            line.forEachIndexed { column, char ->
                if (char != ' ') obstacles.add(Coordinates(topLeft.column + column, topLeft.row + row))
            }
        }
        return obstacles
    }
}
