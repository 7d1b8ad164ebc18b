// Stand-in for the Google Play Games service, which no registry here serves. It keeps a local
// player, the achievements unlocked and the scores submitted in memory, and logs what a
// leaderboards or achievements screen would show. Nothing leaves the device.
package playgames

import android.util.Log

object PlayGames {
    private const val TAG = "PlayGames"
    const val LOCAL_PLAYER = "Local player"

    /** Starts signed out; signIn signs in the local stand-in player. */
    var player: String? = null
        private set
    val isSignedIn: Boolean get() = player != null

    val achievements = LinkedHashSet<String>()
    val leaderboards = LinkedHashMap<String, MutableList<Long>>()

    fun signIn() {
        player = LOCAL_PLAYER
        Log.i(TAG, "Signed in as $player")
    }

    fun signOut() {
        player = null
        Log.i(TAG, "Signed out")
    }

    /** Recorded only while signed in, as the service would. */
    fun unlockAchievement(achievement: String) {
        if (isSignedIn && achievements.add(achievement)) Log.i(TAG, "Achievement unlocked: $achievement")
    }

    fun submitScore(leaderboard: String, score: Long) {
        if (!isSignedIn) return
        leaderboards.getOrPut(leaderboard) { ArrayList() }.add(score)
        Log.i(TAG, "Score $score submitted to $leaderboard")
    }

    /** Logs the scores of one leaderboard, or of all of them when leaderboard is null. */
    fun showLeaderboards(leaderboard: String?) {
        val shown = if (leaderboard == null) leaderboards.keys else listOf(leaderboard)
        for (name in shown)
            Log.i(TAG, "Leaderboard $name: ${leaderboards[name]?.sortedDescending() ?: "no scores"}")
        if (shown.isEmpty()) Log.i(TAG, "Leaderboards: no scores")
    }

    fun showAchievements() {
        Log.i(TAG, "Achievements: ${if (achievements.isEmpty()) "none" else achievements.joinToString()}")
    }
}
