/*
 * Buffers every byte written to it and, on getDigest, hashes the whole buffer at once with
 * SM3Utils.doSM3Hash. Nothing is reset, so each call hashes all data written since the stream was
 * created.
 */
package com.gm.jolt.sampler.sm;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.Arrays;

/**
 * create sm3 digest from an incoming byte stream.
 */
public class SM3DigestOutputStream extends OutputStream {

    byte[] sourceData;

    byte[] digest;

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        try {
            // A range that runs past the array end is ignored without error.
            if (data == null || data.length < (off + len))
                return;
            byte[] tmp = new byte[len];
            for (int i = 0; i < len; i++) {
                tmp[i] = data[i + off];
            }
            if (sourceData != null) {
                sourceData = Arrays.concatenate(sourceData, tmp);
            } else {
                sourceData = tmp;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(int args) throws IOException {
        byte[] bytes = new byte[1];
        // Only the low 8 bits are kept, so 256 is written as 0.
        bytes[0] = (byte) (args & 0xFF);

        write(bytes, 0, bytes.length);
    }

    public byte[] getDigest() {
        // With no writes, sourceData is still null when it is hashed.
        digest = SM3Utils.doSM3Hash(sourceData);
        return digest;
    }

}
