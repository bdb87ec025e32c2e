/*
 * Bundles a kind byte with two untyped slots, `first` and `second`, which each constructor fills
 * with a different pair of objects. Every method casts these slots to the types its own use needs,
 * so it only works on an instance whose constructor stored matching objects. Equivalence and
 * pruning use a Transformer and a count map. apply, cancel, tryApply and isComplete find a pending
 * entry through a SnapshotController, using `second` as the key. performRestore and performSave
 * move saved state between a Bundle and a SavedStateController. The companion walks a LayoutNode
 * tree, notifying modifier nodes.
 */
package app.state

import android.os.Bundle
import android.view.WindowInsetsAnimation
import androidx.lifecycle.Lifecycle
import androidx.work.impl.WorkDatabase_Impl
import bundles.BundleCompat
import checks.Checks
import collection.ObjectIntMap
import collection.ObjectSet
import collection.ScatterMap
import descriptor.TypeDescriptor
import graphics.Insets
import insets.BoundsConverter
import lazylayout.SnapshotObserver
import lazylayout.Transformer
import logging.Log2
import modifier.NodeLink
import node.DelegatingNode
import node.LayoutNode
import node.LayoutState
import node.ModifierNode
import node.NodeUtils
import savedstate.SavedStateController
import savedstate.SavedStateProvider
import snapshot.SnapshotContext
import subcompose.ApplyResult
import subcompose.Equivalence
import subcompose.MutableChangeSet
import subcompose.PendingApply
import subcompose.SnapshotController
import subcompose.SnapshotState
import vector.MutableVector

class StateHolder : PendingApply, Equivalence {
    @JvmField
    var kind: Byte = 0
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null

    /**
     * Kind 5 gets two empty ObjectSets. Any other kind gets a 16-slot LayoutNode vector in
     * `first`, and `second` stays null.
     */
    constructor(kind: Byte) {
        this.kind = kind
        when (kind.toInt()) {
            5 -> {
                first = ObjectSet()
                second = ObjectSet()
            }
            else -> first = MutableVector(arrayOfNulls<LayoutNode>(16))
        }
    }

    /**
     * Kind 4 keeps the controller in `first`, which performRestore and performSave read, and a
     * StateRegistry wrapping it in `second`.
     */
    constructor(registry: SavedStateController) {
        kind = 4
        first = registry
        second = StateRegistry(registry)
    }

    constructor(first: Any?, second: Any?, kind: Byte) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Kind 0 keeps the database alongside an EntityAdapter built over it.
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 0
        first = database
        second = EntityAdapter(database, 3.toByte())
    }

    constructor(
        names: Array<String>,
        strings: TypeDescriptor
    ) {
        kind = 3
        second = strings
        first = names
    }

    /**
     * Kind 7 pairs the transformer used by isEquivalent and pruneEntries with an empty count map
     * keyed by transformed values.
     */
    constructor(edges: Transformer) {
        kind = 7
        first = edges
        second = ObjectIntMap()
    }

    /**
     * Kind 6 converts both animation bounds to Insets, which toString prints.
     */
    constructor(bounds: WindowInsetsAnimation.Bounds) {
        kind = 6
        first = Insets.of(BoundsConverter.lowerBoundOf(bounds))
        second = Insets.of(BoundsConverter.upperBoundOf(bounds))
    }

    /**
     * Two slot ids are equivalent when their transformed values are equal under ==, so the mapped
     * type's equals decides.
     */
    override fun isEquivalent(slotId: Any?, other: Any?): Boolean {
        return (first as Transformer).let { transform ->
            transform.transform(slotId) == transform.transform(other)
        }
    }

    /**
     * Any current entry is applied first, with the flag false, before the controller applies
     * changes for the key in `second`.
     */
    override fun apply(): ApplyResult {
        val snapshotController = first as SnapshotController
        val entry = currentEntry()
        if (entry != null) {
            snapshotController.applyEntry(entry, false)
        }
        return snapshotController.applyChanges(second)
    }

    /**
     * Keeps at most seven keys per transformed value, in the map's linked order. The counts are
     * cleared on every call, so no limit carries over between calls. For example, nine keys that
     * map to the same value are counted 1 through 7, and the eighth and ninth are removed from
     * `keys`.
     */
    override fun pruneEntries(keys: MutableChangeSet) {
        val sets = second as ObjectIntMap
        sets.clear()

        val entries = keys.entries as ScatterMap
        val elements = entries.elements
        val links = entries.links
        var index = entries.head
        // Int.MAX_VALUE marks the end of the linked chain, so an empty map skips the loop.
        while (index != Int.MAX_VALUE) {
            // The successor index comes from bits 31 to 61 of the link and is read before
            // keys.remove runs, so the walk resumes from it.
            val next = ((links[index] shr 31) and 0x7fffffffL).toInt()
            val key = elements[index]
            val mapped = (first as Transformer).transform(key)
            val slot = sets.findIndex(mapped)
            // A negative index means the mapped value has not been seen yet, so its count starts
            // at 0.
            val count = if (slot >= 0) sets.values[slot] else 0
            // At most 7 entries are kept for each mapped key
            if (count == 7) {
                keys.remove(key)
            } else {
                sets.set(count + 1, mapped)
            }
            index = next
        }
    }

    override fun cancel() {
        // Unregisters only when the current entry has a container; otherwise cancel does nothing.
        val entry = currentEntry()
        if (entry?.container != null) {
            (first as SnapshotController).unregister(second)
        }
    }

    // Returns the current entry if there is one or null otherwise.
    fun currentEntry(): SnapshotState? {
        val sC = (first as SnapshotController)
        // Resolves in two steps: `second` maps to a LayoutNode in `pending`, and that node maps to
        // its state in `states`. A miss at either step yields null.
        val node = sC.pending.get(second) as LayoutNode?
        if (node != null) {
            return sC.states.get(node) as SnapshotState?
        }
        return null
    }

    /**
     * Returns true at once when there is no entry, no container, or the container is already
     * complete. Otherwise it returns the result of resuming the container with the observer.
     */
    override fun tryApply(
        w0: SnapshotObserver,
    ): Boolean {
        val entry = currentEntry()
        var readObserver: ((Any) -> Unit)? = null
        val container = entry?.container
        if (container != null && !container.isComplete()) {
            val sC = (first as SnapshotController)
            // The current snapshot's read observer is captured so restoreCurrent can reinstate it
            // afterwards.
            val snapshot = SnapshotContext.currentSnapshot()
            if (snapshot != null) {
                readObserver = snapshot.readObserver()
            }
            val previous = SnapshotContext.makeCurrent(snapshot)
            val result = try {
                val root = sC.root
                // Remeasure requests raised while the container resumes are ignored, and are
                // accepted again once it returns.
                root.ignoreRemeasureRequests = true
                val resumed = container.resume(w0)
                root.ignoreRemeasureRequests = false
                resumed
            } finally {
                // Runs in finally, so the previous snapshot is restored even when resume throws.
                SnapshotContext.restoreCurrent(snapshot, previous, readObserver)
            }
            return result
        } else {
            return true
        }
    }

    /**
     * Reports complete when nothing is pending or the entry has no container.
     */
    override fun isComplete(): Boolean {
        val entry = currentEntry()
        if (entry != null) {
            val container = entry.container
            if (container != null) {
                return container.isComplete()
            }
        }
        return true
    }

    fun performRestore(savedState: Bundle?) {
        val registry = first as SavedStateController
        val owner = registry.owner
        // The registry is attached before restoring, so a restore works on a detached registry
        // too.
        if (!registry.attached) {
            registry.attach()
        }
        // Restoring is only allowed before the owner reaches STARTED. At STARTED or later the
        // check receives the current state with the message.
        if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // A second restore only logs, and the first restored state is kept.
            if (registry.restored) {
                Log2.log("SavedStateRegistry was already restored.")
            } else {
                // Stores the nested bundle under the registry key, or null when savedState is null
                // or lacks that key.
                registry.restoredState = if (savedState != null && savedState.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                    BundleCompat.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", savedState)
                } else {
                    null
                }
                registry.restored = true
            }
        } else {
            Checks.checkValue(owner.lifecycle.currentState, "performRestore cannot be called when owner is ")
        }
    }

    fun performSave(outBundle: Bundle) {
        val registry = first as SavedStateController
        // The map is empty, so the bundle starts with no entries.
        val modifiableMap: Map<String, Any?> = emptyMap()
        val pairs = modifiableMap.entries.map { it.key to it.value }.toTypedArray()
        val bundle = BundleFactory.create(*pairs)

        val restoredState = registry.restoredState
        // State that was restored and never consumed is carried into the new save. A provider
        // saving under the same key replaces it.
        if (restoredState != null) {
            bundle.putAll(restoredState)
        }

        // Providers are read under the registry lock so the set cannot change during iteration.
        synchronized(registry.lock) {
            val iterator = registry.providers.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                bundle.putBundle(
                    entry.key as String,
                    (entry.value as SavedStateProvider).saveState()
                )
            }
        }
        // An empty result leaves outBundle untouched instead of writing an empty nested bundle.
        if (!bundle.isEmpty) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle)
        }
    }

    override fun toString(): String {
        return when (kind.toInt()) {
            6 -> "Bounds{lower=" + (first as Insets) + " upper=" + (second as Insets) + "}"
            else -> super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun dispatchNodeTree(layoutNode: LayoutNode) {
            if (layoutNode.pendingCount > 0) {
                if (layoutNode.nodes.state == LayoutState.Idle && !layoutNode.isLookingAhead() &&
                    !layoutNode.isDeactivated() && !layoutNode.isDetached && layoutNode.hasNodes()
                ) {
                    val head = layoutNode.coordinator.head
                    // When no node in the chain carries bit 0x100, the walk is skipped entirely.
                    if ((head.aggregateChildKindSet and 0x100) != 0) {
                        var node: NodeLink? = head
                        while (node != null) {
                            if ((node.kindSet and 0x100) != 0) {
                                // Walks the node and its delegates of kind 0x100, using a stack when there are several
                                var current: NodeLink? = node
                                var forked: MutableVector<NodeLink>? = null
                                while (current != null) {
                                    if (current is ModifierNode) {
                                        current.onLocalChanged(NodeUtils.resolve(current, 256))
                                    } else if ((current.kindSet and 0x100) != 0 && current is DelegatingNode) {
                                        // With exactly one matching delegate, `current` moves to
                                        // it and the loop continues without the stack. With
                                        // delegates A and B matching, A is first taken as current,
                                        // then A and B are both pushed and current becomes null,
                                        // so both are later popped.
                                        var child = current.delegate
                                        var count = 0
                                        while (child != null) {
                                            if ((child.kindSet and 0x100) != 0) {
                                                count++
                                                if (count == 1) {
                                                    current = child
                                                } else {
                                                    if (forked == null) {
                                                        forked = MutableVector(arrayOfNulls<NodeLink>(16))
                                                    }
                                                    if (current != null) {
                                                        forked.add(current)
                                                        current = null
                                                    }
                                                    forked.add(child)
                                                }
                                            }
                                            child = child.child
                                        }
                                        if (count == 1) {
                                            continue
                                        }
                                    }
                                    // Takes the next deferred node from `forked`, and the inner
                                    // loop ends when this yields null.
                                    current = NodeUtils.popNode(forked)
                                }
                            }
                            // Stops once no later node in the chain carries bit 0x100.
                            if ((node.aggregateChildKindSet and 0x100) == 0) {
                                break
                            }
                            node = node.child
                        }
                    }
                }
                layoutNode.dispatchPending = false
                val children = layoutNode.childrenNodes()
                val content = children.content
                val size = children.size
                for (i in 0 until size) {
                    dispatchNodeTree(content[i] as LayoutNode)
                }
            }
        }
    }
}
