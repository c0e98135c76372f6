/*
 * Packs a start position into the low 39 bits of a long and a length into the bits above, and
 * unpacks them.
 */
package com.lv2000.rep2excel.util.hfb;

public class StringInfo {
    public static final long JAR_VERSION = 2;
    public static final long MAX_FILE_SIZE = 1l << 39;//We support file up to 1<<39 bytes.
    private static final long MASK = MAX_FILE_SIZE - 1;

    public static long getStartAt(long startAndLengthBindValue) {
        return startAndLengthBindValue & MASK;
    }

    public static long getLength(long startAndLengthBindValue) {
        return startAndLengthBindValue >> 39;
    }

    public static long bindStartAndLength(long startAt, int length) {
        long ret = startAt;
        // Example: start 100 and length 5 give 5 * 2^39 + 100.
        ret += length * MAX_FILE_SIZE;
        return ret;
    }
}
