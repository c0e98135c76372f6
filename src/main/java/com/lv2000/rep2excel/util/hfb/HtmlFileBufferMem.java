/*
 * Memory buffer that HfbHelper loads by name: the 64 KiB chunks as HfbHelper filled them, every
 * chunk full but the last.
 */
package com.lv2000.rep2excel.util.hfb;

import java.util.ArrayList;

public class HtmlFileBufferMem extends HtmlFileBufferBase {
    ArrayList<byte[]> dataList;
    int totalSize;

    public HtmlFileBufferMem(ArrayList<byte[]> dataList, int totalSize) {
        this.dataList = dataList;
        this.totalSize = totalSize;
    }

    public long getFileLength_Long() {
        return totalSize;
    }

    public String getLocalFilePath() {
        return null;
    }

    public byte byteAt(long pos) throws Exception {
        if (pos < 0 || pos >= totalSize) {
            throw new IndexOutOfBoundsException("pos " + pos + ", length " + totalSize);
        }
        return dataList.get((int) (pos / LENGTH_OF_BYTE_BUFFER))[(int) (pos % LENGTH_OF_BYTE_BUFFER)];
    }

    public void clearDataBeforeRemoved() {
        dataList = null;
    }
}
