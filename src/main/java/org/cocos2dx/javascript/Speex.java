/*
 * Holds one JSpeex encoder and decoder pair for 8000 Hz mono voice. init must run before encode or
 * decode; each returns the count the coder reports for the data it wrote into the caller's buffer.
 */
package org.cocos2dx.javascript;

import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public class Speex {
    private SpeexEncoder encoder;
    private SpeexDecoder decoder;

    public void init() {
        encoder = new SpeexEncoder();
        // Mode 0 is narrowband, whose frame is 160 samples (20 ms at 8000 Hz).
        encoder.init(0, 8, 8000, 1);
        decoder = new SpeexDecoder();
        decoder.init(0, 8000, 1, false);
    }

    public int decode(byte[] encoded, short[] out, int size) {
        try {
            decoder.processData(encoded, 0, size);
        } catch (StreamCorruptedException e) {
            // A corrupt frame becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
        return decoder.getProcessedData(out, 0);
    }

    public int encode(short[] pcm, int offset, byte[] out, int size) {
        encoder.processData(pcm, offset, size);
        return encoder.getProcessedData(out, 0);
    }
}
