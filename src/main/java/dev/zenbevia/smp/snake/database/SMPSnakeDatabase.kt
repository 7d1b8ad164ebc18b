/*
 * Room database for the GameSession table, shared as one lazily built instance per process.
 * getInstance builds it on first use, and destroyInstance closes it and clears the field.
 */
package dev.zenbevia.smp.snake.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [GameSession::class], version = 1)
abstract class SMPSnakeDatabase : RoomDatabase() {
    companion object {
        /**
         * Volatile makes the assignment visible to threads doing the unlocked first check.
         */
        @Volatile
        private var INSTANCE: SMPSnakeDatabase? = null

        fun getInstance(context: Context): SMPSnakeDatabase? {
            if (INSTANCE == null) {
                synchronized(SMPSnakeDatabase::class) {
                    // The second check stops two threads that both passed the first check from
                    // building two databases; allowMainThreadQueries lets the DAO run on the UI
                    // thread.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        SMPSnakeDatabase::class.java, "smp-snake.db")
                        .allowMainThreadQueries()
                        .build()
                }
            }
            return INSTANCE
        }

        /**
         * Closes the database; the next getInstance call builds a new database object.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }

    abstract fun gameSessionDao(): GameSessionDao
}
