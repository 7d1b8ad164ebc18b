/*
 * Room generates these blocking game_sessions queries; each call runs on the caller's thread.
 */
package dev.zenbevia.smp.snake.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface GameSessionDao {
    @Insert
    fun insert(session: GameSession)

    @Delete
    fun delete(session: GameSession)

    @Query("SELECT * FROM game_sessions")
    fun getAll(): List<GameSession>

    /**
     * Returns a list, which is empty when no row has that id.
     */
    @Query("SELECT * FROM game_sessions WHERE id = :sessionId")
    fun loadById(sessionId: Int): List<GameSession>

    /**
     * LIKE matches patterns, so callers add wildcards such as % themselves.
     */
    @Query("SELECT * FROM game_sessions WHERE playerName LIKE :name")
    fun findAllByName(name: String): List<GameSession>
}
