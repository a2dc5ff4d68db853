/*
 * Records the microphone on its own thread, Speex-encodes each 160-sample chunk and passes each
 * encoded frame to the listener on that thread. start begins capture and the loop; stop ends the
 * loop by clearing thread, then stops and releases the AudioRecord.
 */
package org.cocos2dx.javascript;

import android.media.*;

import java.util.Arrays;

public class SpeexTalkRecorder implements Runnable {
    public interface onRecorderListener {
        void handleRecordData(byte[] data);
    }

    private final AudioRecord record;
    private final onRecorderListener listener;
    private final Speex speex = new Speex();
    private volatile Thread thread;

    public SpeexTalkRecorder(int bitsInFrame, int sampleRate, int channelNum, onRecorderListener listener) {
        this.listener = listener;
        int channels = channelNum == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, encoding,
                AudioRecord.getMinBufferSize(sampleRate, channels, encoding));
        speex.init();
    }

    public void start() {
        record.startRecording();
        (thread = new Thread(this)).start();
    }

    @Override
    public void run() {
        short[] pcm = new short[160];
        // 160 raw samples take 320 bytes, so an encoded frame always fits.
        byte[] encoded = new byte[320];
        while (thread == Thread.currentThread()) {
            // Only full 160-sample reads are encoded; short reads and error codes are skipped.
            if (record.read(pcm, 0, 160) == 160) {
                // copyOf trims the buffer to this frame's encoded length and gives the listener
                // its own array each time.
                listener.handleRecordData(Arrays.copyOf(encoded, speex.encode(pcm, 0, encoded, 160)));
            }
        }
    }

    public void stop() {
        thread = null;
        record.stop();
        record.release();
    }
}
