package com.elvovia.ad.internal.storage;

/**
 * Wrapper class to pair raw byte array and the valid length of the array.
 */
public class ByteContent {
    public final byte[] bytes;
    public final int length;

    public ByteContent(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }

    public String asString() {
        return new String(bytes, 0, length);
    }

}
