/*
 * Linear membership tests over arrays: the generic overload matches a null value only against null
 * elements and otherwise uses equals, while the int overload compares by value; both return false
 * for an empty array.
 */
package cn.renridex.streamer;

class ArrayUtils {
    static <T> boolean contains(T[] array, T value) {
        for (T item : array) {
            if (item == null) {
                if (value == null) {
                    return true;
                }
            } else {
                if (value != null && item.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }

        return false;
    }
}
