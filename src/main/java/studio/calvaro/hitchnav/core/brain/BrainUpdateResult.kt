/*
 * The outcome of one brain snapshot update check.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * One of five outcomes per check: skipped or failed with a reason, already current, a SHA-256
 * mismatch, or installed with revision and bytes written.
 */
sealed class BrainUpdateResult {
    data class Skipped(val reason: String) : BrainUpdateResult()
    data class Failed(val reason: String) : BrainUpdateResult()
    data object UpToDate : BrainUpdateResult()
    data class ChecksumMismatch(val expectedSha256: String, val actualSha256: String) : BrainUpdateResult()
    data class Updated(val installedRev: Int, val bytesWritten: Long) : BrainUpdateResult()
}
