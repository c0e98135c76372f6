/*
 * Random-access view of downloaded content, addressed by long byte positions, with
 * case-insensitive comparison, string extraction and search. HfbHelper produces instances in one
 * of two ways. It loads memory or disk implementations by class name and returns them directly.
 * Otherwise it wraps an older int-based HfbOld in OldHfbWrap so callers see only this interface.
 */
package com.lv2000.rep2excel.util.hfb;

//HtmlFileBuffer
public interface Hfb {
    /**
     * HfbHelper fills memory buffers in chunks of this size, 65536 bytes. Every chunk except the
     * last is full.
     */
    public static final int LENGTH_OF_BYTE_BUFFER = 64 * 1024; // buffer每块的大小

    /**
     * 获取缓存的文件的长度
     *
     * @return
     */
    public long getFileLength_Long();

    /**
     * 返回本地文件的路径
     *
     * @return
     */
    public String getLocalFilePath();

    /**
     * 取指定位置的字节，指定位置从0开始计算
     *
     * @param pos
     * @return
     */
    public byte byteAt(long pos) throws Exception;

    /**
     * 对象被移除前释放所占用的数据
     */
    public void clearDataBeforeRemoved();

    /**
     * 判断从指定位置开始指定长度的内容是否和指定的字符串相等（忽略大小写）
     * 
     * @param start 起始位置（从0开始）
     * @param length 长度
     * @param toCompare 比较对象
     * @return 是否相等
     */
    public boolean strEqualsIgnoreCase(long start, int length, String toCompare) throws Exception;

    /**
     * 和strEqualsIgnoreCase(long start, int length, String toCompare)相同，但第一个参数同时包含start和length（见StringInfo.bindStartAndLength）
     * 
     * @param startAndLengthBindValue
     * @param toCompare
     * @return
     * @throws Exception
     */
    public boolean strEqualsIgnoreCaseCombine(long startAndLengthBindValue, String toCompare) throws Exception;

    /**
     * 把toCompare当作值，并且把toCompare的size作为长度，传入到 strEqualsIgnoreCase(long start, int length, String toCompare)比较
     *
     * @param start
     * @param toCompare
     * @return
     * @throws Exception
     */
    public boolean strEqualsIgnoreCase_LengthByStr(long start, String toCompare) throws Exception;

    /**
     * 取指定地址开始指定长度的内容，转换为String
     *
     * @param start
     * @param length
     * @return
     * @throws Exception
     */
    public String getString(long start, int length) throws Exception;

    /**
     * 设置内容的字符集编码
     *
     * @param charsetString
     */
    public void setCharsetString(String charsetString);

    /**
     * Counterpart of setCharsetString. HfbHelper sets it from the charset parameter of the
     * response's Content-Type header.
     */
    public String getCharsetString();

    /**
     * 从start开始查找指定的字符串，返回其位置
     *
     * @param seq
     * @return
     * @throws Exception
     */
    public long indexOf(String seq, long start) throws Exception;

    /**
     * 从start开始查找指定的tag，返回tag结束处的位置
     *
     * @param seq
     * @param start
     * @return
     * @throws Exception
     */
    public long indexOf_return_at_tag_end(String seq, long start) throws Exception;
}
