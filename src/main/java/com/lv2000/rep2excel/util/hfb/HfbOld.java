/*
 * Older form of Hfb with int positions and lengths, so offsets are bounded by Integer.MAX_VALUE.
 * HfbHelper reaches classes that lack a concrete getFileLength_Long through a proxy of this
 * interface. OldHfbWrap adapts such a proxy to Hfb by narrowing each long argument to int. Unlike
 * Hfb, the three comparison variants here share the name strEqualsIgnoreCase and differ only by
 * parameters.
 */
package com.lv2000.rep2excel.util.hfb;

//HtmlFileBuffer
public interface HfbOld {
    /**
     * Same 64 KiB chunk size as Hfb.LENGTH_OF_BYTE_BUFFER.
     */
    public static final int LENGTH_OF_BYTE_BUFFER = 64 * 1024; // buffer每块的大小

    /**
     * 获取缓存的文件的长度
     *
     * @return
     */
    public int getFileLength();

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
    public byte byteAt(int pos) throws Exception;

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
    public boolean strEqualsIgnoreCase(int start, int length, String toCompare) throws Exception;

    /**
     * 第一个参数同时包含起始位置和长度
     *
     * @param startAndLengthBindValue 起始位置（从0开始）和长度的组合值
     *
     * @param toCompare 比较对象
     * @return 是否相等
     */
    public boolean strEqualsIgnoreCase(long startAndLengthBindValue, String toCompare) throws Exception;

    /**
     * 把toCompare当作值，并且把toCompare的size作为长度，传入到 strEqualsIgnoreCase(int start, int length, String toCompare)比较
     *
     * @param start
     * @param toCompare
     * @return
     * @throws Exception
     */
    public boolean strEqualsIgnoreCase(int start, String toCompare) throws Exception;

    /**
     * 取指定地址开始指定长度的内容，转换为String
     *
     * @param start
     * @param length
     * @return
     * @throws Exception
     */
    public String getString(int start, int length) throws Exception;

    /**
     * 设置内容的字符集编码
     *
     * @param charsetString
     */
    public void setCharsetString(String charsetString);

    /**
     * Read back through OldHfbWrap.getCharsetString.
     */
    public String getCharsetString();

    /**
     * 从start开始查找指定的字符串，返回其位置
     *
     * @param seq
     * @return
     * @throws Exception
     */
    public int indexOf(String seq, int start) throws Exception;

    /**
     * 从start开始查找指定的tag，返回tag结束处的位置
     *
     * @param seq
     * @param start
     * @return
     * @throws Exception
     */
    public int indexOf_return_at_tag_end(String seq, int start) throws Exception;
}
