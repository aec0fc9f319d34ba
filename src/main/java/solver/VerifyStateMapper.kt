package solver

/**
 * Maps a verification stage status (0 none, 2 running, 3 done) to what a run does with the
 * stage: 0 claims it, 1 waits for it, 2 skips it.
 */
object VerifyStateMapper {
    fun toState(status: Int): Int = when (status) {
        0 -> 0
        2 -> 1
        else -> 2
    }
}
