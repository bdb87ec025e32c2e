/*
 * Runs a step-by-step walkaround over a preset's flat checklist and returns the sentence to
 * announce after each command. Every change runs under one lock and replaces the whole
 * WalkaroundSessionState in a StateFlow, so observers see each update as one complete snapshot.
 * start loads the list. next, skip and repeatCurrent then move through it or reread the current
 * step. completeAll, toggleItem and stop change the state outside the step-by-step flow.
 * handleVoiceAction maps command IDs onto these calls.
 */
package studio.calvaro.hitchnav.tools.garage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import studio.calvaro.hitchnav.core.data.RigPreset

class WalkaroundSessionController {
    private val _state = MutableStateFlow(WalkaroundSessionState())
    val state: StateFlow<WalkaroundSessionState> = _state.asStateFlow()
    private val lock = Any()

    /**
     * Resets the position and the completed steps; isActive becomes true only when the list has
     * items.
     */
    fun start(preset: RigPreset): String = synchronized(lock) {
        val flat = RigReadinessChecklist.getFlatItemsForPreset(preset)
        _state.value = WalkaroundSessionState(
            isActive = flat.isNotEmpty(),
            preset = preset,
            items = flat,
            currentIndex = 0,
            completedIndices = emptySet(),
            isFinished = false
        )
        val first = flat.firstOrNull()
        if (first == null) {
            "No checklist items found."
        } else {
            "Starting ${RigReadinessChecklist.getTitleForPreset(preset)}. Step 1 of ${flat.size}: $first"
        }
    }

    fun next(): String = synchronized(lock) {
        val current = _state.value
        if (!current.isActive || current.items.isEmpty()) {
            // synchronized is inline and JVM monitors are reentrant, so start can take the lock
            // again here, and its message is returned from next. After a finish or stop, this
            // restarts the same preset at step 1.
            return start(current.preset)
        }

        // Moving forward marks the step being left as done. For example, with 4 items at index 3,
        // index 3 is added, nextIdx becomes 4, and the session ends.
        val updatedCompleted = current.completedIndices + current.currentIndex
        val nextIdx = current.currentIndex + 1
        if (nextIdx >= current.items.size) {
            _state.value = current.copy(isActive = false, completedIndices = updatedCompleted, isFinished = true)
            "Walkaround check complete. All ${current.items.size} items checked. Safe travels!"
        } else {
            _state.value = current.copy(currentIndex = nextIdx, completedIndices = updatedCompleted)
            "Step ${nextIdx + 1} of ${current.items.size}: ${current.items[nextIdx]}"
        }
    }

    fun skip(): String = synchronized(lock) {
        val current = _state.value
        if (!current.isActive || current.items.isEmpty()) {
            return "No walkaround check is running."
        }

        // Unlike next, this does not add the skipped index to completedIndices.
        val nextIdx = current.currentIndex + 1
        if (nextIdx >= current.items.size) {
            _state.value = current.copy(isActive = false, isFinished = true)
            "End of walkaround checklist reached."
        } else {
            _state.value = current.copy(currentIndex = nextIdx)
            "Skipped. Step ${nextIdx + 1} of ${current.items.size}: ${current.items[nextIdx]}"
        }
    }

    fun repeatCurrent(): String = synchronized(lock) {
        val current = _state.value
        if (!current.isActive || current.items.isEmpty()) {
            "No walkaround check is running."
        } else {
            "Step ${current.currentIndex + 1} of ${current.items.size}: ${current.items[current.currentIndex]}"
        }
    }

    fun completeAll(): String = synchronized(lock) {
        val current = _state.value
        // Uses the preset's list when no items are loaded, so this also works before start has
        // been called.
        val flat = if (current.items.isNotEmpty()) current.items else RigReadinessChecklist.getFlatItemsForPreset(current.preset)
        _state.value = current.copy(
            isActive = false,
            items = flat,
            completedIndices = flat.indices.toSet(),
            isFinished = true
        )
        "Marked all ${flat.size} walkaround checks complete."
    }

    fun toggleItem(index: Int, preset: RigPreset) {
        synchronized(lock) {
            val current = _state.value
            // Ensure state reflects active list if toggling manually
            val sameList = current.items.isNotEmpty() && current.preset == preset
            val flat = if (sameList) {
                current.items
            } else {
                RigReadinessChecklist.getFlatItemsForPreset(preset)
            }
            val baseCompleted = if (sameList) current.completedIndices else emptySet()
            val baseIndex = if (sameList) current.currentIndex else 0
            // An index outside the list is ignored and the state is left unchanged.
            if (index < 0 || index >= flat.size) return

            val updatedCompleted = if (baseCompleted.contains(index)) {
                baseCompleted - index
            } else {
                baseCompleted + index
            }
            _state.value = current.copy(preset = preset, items = flat, currentIndex = baseIndex, completedIndices = updatedCompleted)
        }
    }

    /**
     * Keeps the position and the completed steps, but because isActive is false, a later next
     * restarts from step 1.
     */
    fun stop() = synchronized(lock) {
        _state.value = _state.value.copy(isActive = false)
    }

    /** Routes voice action IDs to session commands */
    fun handleVoiceAction(action: String?, preset: RigPreset): String {
        // IDs are matched after lowercasing, so "NEXT" calls next. A null or unknown ID goes to
        // the else branch.
        return when (action?.lowercase()) {
            "start" -> start(preset)
            "next" -> next()
            "repeat" -> repeatCurrent()
            "complete_all" -> completeAll()
            "skip" -> skip()
            else -> {
                // This read happens outside the lock; the method chosen next takes the lock
                // itself.
                val current = _state.value
                if (current.isActive) repeatCurrent() else start(preset)
            }
        }
    }
}
