/*
 * Adapts an int-based HfbOld to Hfb. Each long position is cast to int before delegating, and int
 * results widen to long. The local file path is stored here rather than asked of the wrapped
 * object. HfbHelper passes the temporary file path, or null for memory buffers.
 */
package com.lv2000.rep2excel.util.hfb;

public class OldHfbWrap implements Hfb {
    HfbOld hfbOld;
    String localFilePath;

    public OldHfbWrap(HfbOld hfbOld, String localFilePath) {
        this.hfbOld = hfbOld;
        this.localFilePath = localFilePath;
    }

    public long getFileLength_Long() {
        return hfbOld.getFileLength();
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public byte byteAt(long pos) throws Exception {
        return hfbOld.byteAt((int) pos);
    }

    public void clearDataBeforeRemoved() {
        hfbOld.clearDataBeforeRemoved();
    }

    public boolean strEqualsIgnoreCase(long start, int length, String toCompare) throws Exception {
        return hfbOld.strEqualsIgnoreCase((int) start, length, toCompare);
    }

    public boolean strEqualsIgnoreCaseCombine(long startAndLengthBindValue, String toCompare) throws Exception {
        // The packed value is split with StringInfo, and the three-argument comparison is called.
        // The HfbOld overload that takes a packed long is not used here.
        int start = (int) StringInfo.getStartAt(startAndLengthBindValue);
        int length = (int) StringInfo.getLength(startAndLengthBindValue);
        return hfbOld.strEqualsIgnoreCase(start, length, toCompare);
    }

    public boolean strEqualsIgnoreCase_LengthByStr(long start, String toCompare) throws Exception {
        // The length is toCompare.length(), a count of chars.
        return hfbOld.strEqualsIgnoreCase((int) start, toCompare.length(), toCompare);
    }

    public String getString(long start, int length) throws Exception {
        return hfbOld.getString((int) start, length);
    }

    public void setCharsetString(String charsetString) {
        hfbOld.setCharsetString(charsetString);
    }

    public String getCharsetString() {
        return hfbOld.getCharsetString();
    }

    public long indexOf(String seq, long start) throws Exception {
        return hfbOld.indexOf(seq, (int) start);
    }

    public long indexOf_return_at_tag_end(String seq, long start) throws Exception {
        return hfbOld.indexOf_return_at_tag_end(seq, (int) start);
    }
}
