/*
 * Room entity holding one game_sessions row per played game.
 */
package dev.zenbevia.smp.snake.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "game_sessions")
data class GameSession(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val gameStartTime: Long,
    val gameEndTime: Long?,
    val score: Int,
    val difficulty: Int,
    val length: Int,
    val maxLength: Int,
    val applesEaten: Int,
    val playerName: String?
)
