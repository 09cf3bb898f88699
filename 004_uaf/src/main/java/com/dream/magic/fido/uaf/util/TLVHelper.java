/*
 * Reads and writes little-endian ints, shorts and raw byte ranges at given offsets of a
 * tag-length-value frame. Each method turns any failure, such as an offset past the end or a null
 * array, into an AuthException whose message names the kind of access. getTag, getLength and
 * getShortValue read the same two bytes in the same way, and setTag and setLength hand off to
 * setShortValue, so the names only say which field is meant.
 */
package com.dream.magic.fido.uaf.util;

import com.dream.magic.fido.uaf.auth.common.AuthException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TLVHelper {
    /**
     * The least significant byte comes first, so 5 becomes {5, 0, 0, 0} and 0x01020304 becomes {4,
     * 3, 2, 1}.
     */
    public static byte[] convertBytes(int s) {
        ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / 8);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(s);
        return buff.array();
    }

    public static byte[] convertBytes(short s) {
        ByteBuffer buff = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(s);
        return buff.array();
    }

    public static int getIntValue(byte[] b) throws AuthException {
        return getIntValue(b, 0);
    }

    public static int getIntValue(byte[] b, int start) throws AuthException {
        int i = -1;
        try {
            // wrap throws when fewer than four bytes remain after start. The -1 default is never
            // returned, because the catch rethrows.
            i = ByteBuffer.wrap(b, start, Integer.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 int 값을 조회함");
        }
        return i;
    }

    public static short getLength(byte[] frame, int start) throws AuthException {
        short length = -1;
        try {
            // Bytes {0x10, 0x00} give 16. A stored length of 0x8000 or more comes back negative
            // because short is signed.
            length = ByteBuffer.wrap(frame, start, Short.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 길이(short) 값을 조회함");
        }
        return length;
    }

    public static short getShortValue(byte[] frame) throws AuthException {
        return getShortValue(frame, 0);
    }

    public static short getShortValue(byte[] frame, int start) throws AuthException {
        short shortValue = -1;
        try {
            shortValue = ByteBuffer.wrap(frame, start, Short.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 short 값을 조회함");
        }
        return shortValue;
    }

    public static short getTag(byte[] frame, int start) throws AuthException {
        short tag = -1;
        try {
            tag = ByteBuffer.wrap(frame, start, Short.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 태그(2바이트) 값을 조회함");
        }
        return tag;
    }

    public static byte[] getValue(byte[] frame, int start, int length) throws AuthException {
        // A negative length is rejected before allocation. A length of 0 returns null rather than
        // an empty array, so callers must test for null.
        if (length < 0) {
            throw new AuthException("입력한 length 값이 0보다 작음");
        }
        if (length == 0) {
            return null;
        }
        byte[] value = null;
        try {
            value = new byte[length];
            // A copy that runs past the end of frame, or starts at a negative index, throws inside
            // the try and is reported as AuthException.
            System.arraycopy(frame, start, value, 0, length);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖의 값을 복사함");
        }

        return value;
    }

    public static void setIntValue(int intValue, byte[] frame, int start) throws AuthException {
        byte[] intBytes = convertBytes(intValue);
        try {
            // Writes four bytes starting at start. The frame must already be big enough, since an
            // array can't grow.
            System.arraycopy(intBytes, 0, frame, start, intBytes.length);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

    public static void setLength(short length, byte[] frame, int start) throws AuthException {
        setShortValue(length, frame, start);
    }

    public static void setShortValue(short shortValue, byte[] frame, int start) throws AuthException {
        byte[] shortBytes = convertBytes(shortValue);
        try {
            System.arraycopy(shortBytes, 0, frame, start, shortBytes.length);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

    public static void setTag(short tag, byte[] frame, int start) throws AuthException {
        setShortValue(tag, frame, start);
    }

    public static void setValue(byte[] value, byte[] frame, int start) throws AuthException {
        try {
            // A null value also fails inside the try and is reported as AuthException.
            System.arraycopy(value, 0, frame, start, value.length);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }
}
