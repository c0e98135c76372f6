/*
 * Disk buffer that HfbHelper loads by name: reads a local file, such as the temporary file that a
 * large download spilled to, through one cached block of LENGTH_OF_BYTE_BUFFER bytes.
 */
package com.lv2000.rep2excel.util.hfb;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HtmlFileBufferDisk extends HtmlFileBufferBase {
    String filePath;
    RandomAccessFile file;
    long fileLength;
    byte[] block = new byte[LENGTH_OF_BYTE_BUFFER];
    long blockStart = -1;

    public HtmlFileBufferDisk(String filePath) throws IOException {
        this.filePath = filePath;
        file = new RandomAccessFile(filePath, "r");
        fileLength = file.length();
    }

    public long getFileLength_Long() {
        return fileLength;
    }

    public String getLocalFilePath() {
        return filePath;
    }

    public byte byteAt(long pos) throws Exception {
        if (pos < 0 || pos >= fileLength) {
            throw new IndexOutOfBoundsException("pos " + pos + ", length " + fileLength);
        }
        if (blockStart < 0 || pos < blockStart || pos >= blockStart + LENGTH_OF_BYTE_BUFFER) {
            blockStart = pos - pos % LENGTH_OF_BYTE_BUFFER;
            file.seek(blockStart);
            file.readFully(block, 0, (int) Math.min(LENGTH_OF_BYTE_BUFFER, fileLength - blockStart));
        }
        return block[(int) (pos - blockStart)];
    }

    public void clearDataBeforeRemoved() {
        try {
            file.close();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
