/*
 * Defines a byte buffer over an underlying store of type T, with separate read and write
 * positions, each of which can be marked and reset, plus a mark over both at once. Callers write
 * typed values at the write position and read them back at the read position, in the same order.
 * It includes a variable-length number form and extends Clearable, so every implementation must
 * also support clear.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.Clearable;

/**
 * 读写缓存区
 *
 * @param <T> 底层缓存的类型
 */
public interface VBuf<T> extends Clearable {

    int remain();

    int markWritePos();

    int resetWriteMark();

    int writePos();

    /**
     * @return 原写位置
     */
    int writePos(int writePos);

    int markReadPos();

    int resetReadMark();

    int readPos();

    /**
     * @return 原读位置
     */
    int readPos(int readPos);

    int capacity();

    void markPos();

    void resetMark();

    T buf();

    /**
     * 未读的数据
     */
    byte[] toArray();

    String toString(String charsetName);

    String toString(Charset charset);

    void write(byte[] bytes);

    void write(byte[] bytes, int offset, int length);

    void write(ByteBuffer buffer);

    void writeBoolean(boolean v);

    void writeByte(int v);

    void writeShort(int v);

    void writeInt(int v);

    void writeLong(long v);

    /**
     * 变长数字
     *
     * @return 写入的字节数
     */
    int writeNumber(long v);

    void writeFloat(float v);

    void writeDouble(double v);

    void readFully(byte[] bytes);

    void readFully(byte[] bytes, int offset, int length);

    /**
     * @return 读取的字节数，无数据时-1
     */
    int read(byte[] bytes);

    int read(byte[] bytes, int offset, int length);

    int read(ByteBuffer buffer);

    boolean readBoolean();

    byte readByte();

    int readUnsignedByte();

    short readShort();

    int readUnsignedShort();

    int readInt();

    long readLong();

    /**
     * Counterpart of writeNumber; VBufUtil.decodeNumber reads the format that
     * VBufUtil.encodeNumber writes.
     */
    long readNumber();

    float readFloat();

    double readDouble();
}
