/*
 * Static helpers for int values. toArray turns any collection of Numbers into a new int array.
 * compare orders ints without overflow. hashCode matches Integer's hash. The private view
 * IntArrayAsList presents a [start, end) slice of a shared int array as a List<Integer>. Its
 * searches call the private range scans, which work on absolute array indexes, then shift hits
 * back by start. Its equals, hashCode and toString read the primitives directly instead of boxing
 * each element.
 */
package d.a.c.c;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * Static helpers for {@code int} values, arrays and collections of numbers.
 */
public final class Ints {

    /**
     * Linear scan of [start, end) only; returns the absolute array index of the first match, or -1
     * when there is none or the range is empty.
     */
    private static int indexOf(int[] array, int target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backwards from end - 1 so the first hit is the last occurrence in [start, end); -1 if
     * absent.
     */
    private static int lastIndexOf(int[] array, int target, int start, int end) {
        for (int i = end - 1; i >= start; i--) {
            if (array[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Always returns a new array. A view of this file's list type is copied only over its own
     * range, so writes to the result never reach the backing array.
     */
    public static int[] toArray(Collection<? extends Number> collection) {
        if (collection instanceof IntArrayAsList) {
            return ((IntArrayAsList)collection).toIntArray();
        }

        // The collection is snapshotted first, so the length and values are fixed before
        // conversion begins.
        Object[] boxedArray = collection.toArray();
        int len = boxedArray.length;
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            Object value = boxedArray[i];
            // A null element throws NullPointerException. Earlier elements may already have been
            // converted, but the partly filled array is never returned.
            Preconditions.checkNotNull(value);
            // intValue() narrows any Number, so a Long or Double is truncated rather than
            // rejected; for example 3.9 becomes 3.
            array[i] = ((Number) value).intValue();
        }
        return array;
    }

    /**
     * Identity, so the hash of an element equals Integer.hashCode and the view's hashCode agrees
     * with that of any other List holding the same values.
     */
    public static int hashCode(int value)
    {
        return value;
    }

    /**
     * Compares instead of subtracting, which would overflow: for MIN_VALUE and 1, a - b wraps to a
     * positive number, while this returns -1.
     */
    public static int compare(int a, int b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    /**
     * Read-only-sized list view over the range [start, end) of an int array.
     */
    private static class IntArrayAsList extends AbstractList<Integer>
            implements RandomAccess, Serializable {
        /**
         * Backing array shared with other views and with the creator, so writes through set() are
         * visible to all of them. start and end bound the range [start, end).
         */
        final int[] array;
        final int start;
        final int end;

        /**
         * The bounds are not checked here. Callers must pass 0 <= start < end <= array.length, a
         * non-empty range, which isEmpty and toString assume.
         */
        IntArrayAsList(int[] array, int start, int end) {
            this.array = array;
            this.start = start;
            this.end = end;
        }

        @Override
        public Integer get(int index) {
            // The index is relative to the view. With start 2, get(1) checks 1 < size() and reads
            // array[3].
            Preconditions.checkElementIndex(index, size());
            return array[start + index];
        }

        @Override
        public boolean contains(Object target) {
            // Searches only inside this view's range; anything that is not an Integer is never
            // contained.
            return (target instanceof Integer) && (Ints.indexOf(array, (Integer) target, start, end) != -1);
        }

        int[] toIntArray() {
            // The result has length end - start and does not share storage with the view.
            return Arrays.copyOfRange(array, start, end);
        }

        @Override
        public boolean equals(@NullableDecl Object object) {
            if (object == this) {
                return true;
            }
            // Fast path for two views: compares primitives directly, without boxing each element.
            // Other lists fall back to AbstractList.equals.
            if (object instanceof IntArrayAsList) {
                IntArrayAsList that = (IntArrayAsList) object;
                int size = size();
                // Views of different sizes are unequal without any element being read.
                if (that.size() != size) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    // Each side is offset by its own start, so views over different parts of
                    // arrays compare by value. For example, [1, 2] taken from two different arrays
                    // are equal.
                    if (array[start + i] != that.array[that.start + i]) {
                        return false;
                    }
                }
                return true;
            }
            // For any other List, AbstractList.equals compares boxed elements in order, so
            // equality with an ArrayList of the same values still holds.
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            // This uses the List.hashCode formula, so it matches other lists with the same values.
            // For [1, 2]: 1*31 + 1 = 32, then 32*31 + 2 = 994. Overflow wraps silently, as the
            // formula allows.
            int result = 1;
            for (int i = start; i < end; i++) {
                result = (result * 31) + Ints.hashCode(array[i]);
            }
            return result;
        }

        @Override
        public int indexOf(Object target) {
            if (target instanceof Integer) {
                int i = Ints.indexOf(array, (Integer) target, start, end);
                if (i >= 0) {
                    // Converts the absolute match to a view index; with start 2, a match at array
                    // index 5 returns 3.
                    return i - start;
                }
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object target) {
            if (target instanceof Integer) {
                // Same absolute-to-view conversion as indexOf, but the scan runs from the end, so
                // the last hit in the range wins.
                int i = Ints.lastIndexOf(array, (Integer) target, start, end);
                if (i >= 0) {
                    return i - start;
                }
            }
            return -1;
        }

        @Override
        public Integer set(int index, Integer element) {
            Preconditions.checkElementIndex(index, size());
            // The old value is read before the write so it can be returned; the index check comes
            // first so an out-of-range index never touches the array.
            int oldValue = array[start + index];
            // A null element is rejected before the write, so the array is left unchanged on that
            // failure.
            Preconditions.checkNotNull(element);
            array[start + index] = element;
            return oldValue;
        }

        @Override
        public int size() {
            return end - start;
        }

        @Override
        public boolean isEmpty() {
            // Views are never empty by rule: subList hands out an empty list instead of a
            // zero-length view, and toString reads array[start] unconditionally.
            return false;
        }

        @Override
        public List<Integer> subList(int fromIndex, int toIndex) {
            int size = size();
            // Requires 0 <= fromIndex <= toIndex <= size(), otherwise IndexOutOfBoundsException.
            Preconditions.checkPositionIndexes(fromIndex, toIndex, size);
            if (fromIndex == toIndex) {
                return Collections.emptyList();
            }
            // Shares the array, with offsets made absolute; a view over [2, 6) given subList(1, 3)
            // yields a view over [3, 5).
            return new IntArrayAsList(array, start + fromIndex, start + toIndex);
        }

        @Override
        public String toString() {
            // Five characters per element is only a starting capacity; the builder grows as
            // needed.
            StringBuilder builder = new StringBuilder(size() * 5);
            builder.append('[').append(array[start]);
            for (int i = start + 1; i < end; i++) {
                // Every element after the first gets a ", " separator, giving for example [4, 5].
                builder.append(", ").append(array[i]);
            }
            return builder.append(']').toString();
        }
    }
}
