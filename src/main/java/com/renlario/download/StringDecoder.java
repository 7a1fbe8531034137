package com.renlario.download;

/**
 * No decoding: resources are plain text, and ResourceStrings never takes the decoding path.
 */
public class StringDecoder {

    /**
     * Returns the input's bytes unchanged.
     */
    public byte[] decode(String text) {
        return text.getBytes();
    }
}
