// Stand-in for the host platform's class: array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static <T> T[] addAll(T[] first, T[] second) {
        return org.apache.commons.lang3.ArrayUtils.addAll(first, second);
    }
}
