/*
 * An object array whose backing storage is replaced by a larger copy when a write lands past its
 * end. Reads beyond the current length give null instead of failing. Each method takes one
 * snapshot of the volatile array reference and works only on that snapshot.
 */
package coroutines;

import java.util.concurrent.atomic.AtomicReferenceArray;

import scheduling.ArrayItem;

/**
 * Atomic array that grows when an item is set past its end.
 */
public final class GrowableArray {
    /**
     * Replaced, never resized in place. Methods copy it into a local first so the length check and
     * the access use the same array.
     */
    private volatile AtomicReferenceArray<Object> array;

    public GrowableArray(int size) {
        this.array = new AtomicReferenceArray<>(size);
    }

    public final int size() {
        return this.array.length();
    }

    /**
     * Example: with length 4, getItem(7) returns null and getItem(2) returns whatever was stored
     * there.
     */
    public final Object getItem(int index) {
        AtomicReferenceArray<Object> a = this.array;
        if (index < a.length()) {
            return a.get(index);
        }
        return null;
    }

    public final void setItem(int i, ArrayItem item) {
        AtomicReferenceArray<Object> planilla = this.array;
        int length = planilla.length();

        if (i < length) {
            planilla.set(i, item);
            return;
        }

        // Copy to a new array is needed
        AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<>(kotlin.ranges.e_2.c(i + 1, length * 2));
        // The new array is sized by kotlin.ranges.e_2.c from i + 1 and twice the old length. Every
        // old slot is copied in order so existing indices keep their items, and slots between the
        // old end and i stay null.
        for (int j = 0; j < length; j++) {
            newArray.set(j, planilla.get(j));
        }

        newArray.set(i, item);
        // The item is placed before the reference is swapped, so a reader of the new array already
        // sees it.
        array = newArray; // swap
    }
}
