/*
 * The base for linked segments that hold a fixed number of slots. One volatile int packs a count
 * of cleaned slots in its low 16 bits and a pointer count in its high 16 bits, and is updated
 * through both an AtomicIntegerFieldUpdater and Unsafe. A segment counts as removed once that int
 * equals maxSlots(), meaning every slot is cleaned and no pointers remain, and it is not the last
 * node. Pointer changes go through the compare-and-swap loop or atomic adds, so concurrent callers
 * never lose an update.
 */
package coroutines;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import jobs.Pending;

import shared.UnsafeHolder;

import sun.misc.Unsafe;

public abstract class SegmentBase extends LinkedNode implements Pending {
    public final long id;

    /**
     * Example: maxSlots() 16 with one pointer and 3 cleaned slots is 65536 + 3 = 65539. Only the
     * value 16 (no pointers, all cleaned) means removed.
     */
    private volatile int cleanedAndPointers$volatile;
    // low 16 bits -- the number of cleaned slots
    // high 16 bits -- the number of pointers to this segment

    public abstract void onCancellation(int index, kotlin.coroutines.h_2 context);

    public abstract int maxSlots();

    @Override
    public final boolean isRemoved() {
        // The next() != null check keeps the tail segment alive even when it is fully cleaned and
        // unreferenced.
        return UnsafeHolder.UNSAFE.getIntVolatile(this, cleanedAndPointersOffset) == maxSlots() && next() != null;
    }

    /**
     * Subtracts one from the high half. Example with maxSlots() 16: 65552 becomes 16, so it
     * returns true when a next segment exists.
     */
    public final boolean decPointers() {
        return cleanedAndPointersUpdater.addAndGet(this, -65536) == maxSlots() && next() != null;
    }

    /**
     * Adds one to the low half. When that brings the int to exactly maxSlots(), the segment is
     * unlinked at once.
     */
    public final void incPointers() {
        if (cleanedAndPointersUpdater.incrementAndGet(this) == maxSlots()) {
            remove();
        }
    }

    /**
     * Re-reads the int on every retry, so the removed check always applies to the value the
     * compare-and-swap will replace.
     */
    public final boolean tryIncPointers() { // returns false when the segment is logically removed
        Unsafe unsafe;
        long offset;
        int curPointers;
        do {
            unsafe = UnsafeHolder.UNSAFE;
            offset = cleanedAndPointersOffset;
            curPointers = unsafe.getIntVolatile(this, offset); // read the current pointers value
            if (curPointers == maxSlots() && next() != null) {
                // the segment is logically removed, can't add a pointer
                return false;
            }
        } while (!unsafe.compareAndSwapInt(this, offset, curPointers, curPointers + 65536));
        return true;
    }

    /**
     * The third argument sets the starting pointer count in the high half, with zero cleaned
     * slots.
     */
    public SegmentBase(long l, SegmentBase segmentBase, int i) {
        super(segmentBase);
        this.id = l;
        this.cleanedAndPointers$volatile = i << 16;
    }

    public static final AtomicIntegerFieldUpdater cleanedAndPointersUpdater;
    public static final long cleanedAndPointersOffset;

    static {
        AtomicIntegerFieldUpdater newUpdater = AtomicIntegerFieldUpdater.newUpdater(
                SegmentBase.class,
                "cleanedAndPointers$volatile"
        );
        cleanedAndPointersUpdater = newUpdater;

        // The Unsafe offset targets the same field as the updater, so both paths see one value.
        try {
            cleanedAndPointersOffset = UnsafeHolder.UNSAFE.objectFieldOffset(SegmentBase.class.getDeclaredField("cleanedAndPointers$volatile"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Because of erasure, the cast to T is unchecked, so any Throwable, checked ones included,
     * leaves here unwrapped. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
