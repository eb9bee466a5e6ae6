/*
 * Collects every byte written to it and, on getSignature, SM2-signs the whole accumulated buffer
 * with the stored private key and the default user id. The buffer is never cleared, so later
 * writes extend what the next call signs.
 */
package com.gm.jolt.sampler.sm;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SignatureException;

import org.bouncycastle.util.Arrays;

/**
 * create sm2 signature from an incoming byte stream.
 */
public class SM2SignatureOutputStream extends OutputStream {

    byte[] privKey;

    byte[] signature;

    byte[] sourceData;

    private byte[] userId;

    public SM2SignatureOutputStream(byte[] key) {
        super();
        privKey = key;
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        try {
            // A range that runs past the array end is dropped silently rather than thrown.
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
        // Only the low 8 bits are kept, e.g. 0x1FF is written as 0xFF.
        bytes[0] = (byte) (args & 0xFF);

        write(bytes, 0, bytes.length);
    }

    public byte[] getSignature() throws SignatureException {
        try {
            // If nothing was written, sourceData is still null when passed to sign.
            signature = SM2Utils.sign(SM2Utils.DEFAULT_USERID, privKey, sourceData);
        } catch (Exception e) {
            // Any signing error reaches the caller as a SignatureException.
            throw new SignatureException(e);
        }
        return signature;
    }

}
