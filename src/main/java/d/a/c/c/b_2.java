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
public final class b_2 {

    /**
     * Linear scan of [start, end) only; returns the absolute array index of the first match, or -1
     * when there is none or the range is empty.
     */
    private static int e(int[] array, int target, int start, int end) {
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
    private static int f(int[] array, int target, int start, int end) {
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
    public static int[] g(Collection<? extends Number> collection) {
        if (collection instanceof a) {
            return ((a)collection).d();
        }

        Object[] boxedArray = collection.toArray();
        int len = boxedArray.length;
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            Object value = boxedArray[i];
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
    public static int d(int value)
    {
        return value;
    }

    /**
     * Compares instead of subtracting, which would overflow: for MIN_VALUE and 1, a - b wraps to a
     * positive number, while this returns -1.
     */
    public static int c(int a, int b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    /**
     * Read-only-sized list view over the range [start, end) of an int array.
     */
    private static class a extends AbstractList<Integer>
            implements RandomAccess, Serializable {
        /**
         * Backing array shared with other views and with the creator, so writes through set() are
         * visible to all of them. d_4 and e bound the range [d_4, e).
         */
        final int[] c;
        final int d_4;
        final int e;

        a(int[] array, int start, int end) {
            this.c = array;
            this.d_4 = start;
            this.e = end;
        }

        @Override
        public Integer get(int index) {
            Preconditions.checkElementIndex(index, size());
            return c[d_4 + index];
        }

        @Override
        public boolean contains(Object target) {
            // Searches only inside this view's range; anything that is not an Integer is never
            // contained.
            return (target instanceof Integer) && (b_2.e(c, (Integer) target, d_4, e) != -1);
        }

        int[] d() {
            return Arrays.copyOfRange(c, d_4, e);
        }

        @Override
        public boolean equals(@NullableDecl Object object) {
            if (object == this) {
                return true;
            }
            // Fast path for two views: compares primitives directly, without boxing each element.
            // Other lists fall back to AbstractList.equals.
            if (object instanceof a) {
                a that = (a) object;
                int size = size();
                if (that.size() != size) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    if (c[d_4 + i] != that.c[that.d_4 + i]) {
                        return false;
                    }
                }
                return true;
            }
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            int result = 1;
            for (int i = d_4; i < e; i++) {
                result = (result * 31) + b_2.d(c[i]);
            }
            return result;
        }

        @Override
        public int indexOf(Object target) {
            if (target instanceof Integer) {
                int i = b_2.e(c, (Integer) target, d_4, e);
                if (i >= 0) {
                    // Converts the absolute match to a view index; with start 2, a match at array
                    // index 5 returns 3.
                    return i - d_4;
                }
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object target) {
            if (target instanceof Integer) {
                int i = b_2.f(c, (Integer) target, d_4, e);
                if (i >= 0) {
                    return i - d_4;
                }
            }
            return -1;
        }

        @Override
        public Integer set(int index, Integer element) {
            Preconditions.checkElementIndex(index, size());
            // The old value is read before the write so it can be returned; the index check comes
            // first so an out-of-range index never touches the array.
            int oldValue = c[d_4 + index];
            Preconditions.checkNotNull(element);
            c[d_4 + index] = element;
            return oldValue;
        }

        @Override
        public int size() {
            return e - d_4;
        }

        @Override
        public boolean isEmpty() {
            // Views are never empty by rule: subList hands out an empty list instead of a
            // zero-length view, and toString reads c[d_4] unconditionally.
            return false;
        }

        @Override
        public List<Integer> subList(int fromIndex, int toIndex) {
            int size = size();
            Preconditions.checkPositionIndexes(fromIndex, toIndex, size);
            if (fromIndex == toIndex) {
                return Collections.emptyList();
            }
            // Shares the array, with offsets made absolute; a view over [2, 6) given subList(1, 3)
            // yields a view over [3, 5).
            return new a(c, d_4 + fromIndex, d_4 + toIndex);
        }

        @Override
        public String toString() {
            // Five characters per element is only a starting capacity; the builder grows as
            // needed.
            StringBuilder builder = new StringBuilder(size() * 5);
            builder.append('[').append(c[d_4]);
            for (int i = d_4 + 1; i < e; i++) {
                builder.append(", ").append(c[i]);
            }
            return builder.append(']').toString();
        }
    }
}
