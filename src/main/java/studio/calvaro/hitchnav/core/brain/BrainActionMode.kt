/*
 * Three outcomes that decide whether an interpreted intent runs now, waits for confirmation, or
 * re-prompts.
 */
package studio.calvaro.hitchnav.core.brain

enum class BrainActionMode {
    /** Intent is safe to execute immediately. */
    EXEC,
    /** Intent requires explicit confirmation before executing. */
    CONFIRM,
    /** Intent was not understood, requiring a retry/fallback prompt. */
    RETRY
}
