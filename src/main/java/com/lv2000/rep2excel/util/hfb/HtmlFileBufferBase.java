/*
 * What HtmlFileBufferMem and HtmlFileBufferDisk share: the charset, string extraction,
 * case-insensitive comparison and search, all read through byteAt and getFileLength_Long.
 */
package com.lv2000.rep2excel.util.hfb;

public abstract class HtmlFileBufferBase implements Hfb {
    String charsetString;

    public boolean strEqualsIgnoreCase(long start, int length, String toCompare) throws Exception {
        // A range that runs past the end cannot match.
        if (start + length > getFileLength_Long()) {
            return false;
        }
        return getString(start, length).equalsIgnoreCase(toCompare);
    }

    public boolean strEqualsIgnoreCaseCombine(long startAndLengthBindValue, String toCompare) throws Exception {
        return strEqualsIgnoreCase(StringInfo.getStartAt(startAndLengthBindValue), (int) StringInfo.getLength(startAndLengthBindValue), toCompare);
    }

    public boolean strEqualsIgnoreCase_LengthByStr(long start, String toCompare) throws Exception {
        return strEqualsIgnoreCase(start, toCompare.length(), toCompare);
    }

    public String getString(long start, int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = byteAt(start + i);
        }
        // Decoded with the charset from Content-Type, or the platform default when none was set.
        return charsetString == null ? new String(bytes) : new String(bytes, charsetString);
    }

    public void setCharsetString(String charsetString) {
        this.charsetString = charsetString;
    }

    public String getCharsetString() {
        return charsetString;
    }

    public long indexOf(String seq, long start) throws Exception {
        long end = getFileLength_Long() - seq.length();
        for (long pos = start; pos <= end; pos++) {
            if (strEqualsIgnoreCase(pos, seq.length(), seq)) {
                return pos;
            }
        }
        return -1;
    }

    public long indexOf_return_at_tag_end(String seq, long start) throws Exception {
        long pos = indexOf(seq, start);
        if (pos < 0) {
            return -1;
        }
        return indexOf(">", pos + seq.length());
    }
}
