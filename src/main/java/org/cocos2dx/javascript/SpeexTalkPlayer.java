/*
 * Plays 16-bit PCM frames on its own thread through a streaming AudioTrack, taking them from the
 * shared list Interfaces.mixVecData. Producers add frames under that list's lock and this thread
 * removes from the head. Setting isWorking to false pauses consumption without ending the thread,
 * so frames pile up. startThread starts only once, stop ends the loop and releases the track for
 * good, and getCurrentTime turns the count of written samples into milliseconds.
 */
package org.cocos2dx.javascript;

import android.media.*;
import android.os.SystemClock;

public class SpeexTalkPlayer implements Runnable {
    public volatile boolean isWorking = true;
    private final AudioTrack track;
    private final int sampleRate;
    private volatile Thread thread;
    private volatile long playedSamples;

    public SpeexTalkPlayer(int bitsInFrame, int sampleRate, int channelNum) {
        this.sampleRate = sampleRate;
        int channels = channelNum == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // Uses the smallest buffer the device allows; a write in stream mode blocks until there is
        // room, which paces the loop at playback speed.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encoding,
                AudioTrack.getMinBufferSize(sampleRate, channels, encoding), AudioTrack.MODE_STREAM);
    }

    public synchronized void startThread() {
        if (thread == null) {
            track.play();
            (thread = new Thread(this)).start();
        }
    }

    @Override
    public void run() {
        // stop sets thread to null, which ends this loop.
        while (thread == Thread.currentThread()) {
            short[] frame = null;
            synchronized (Interfaces.mixVecData) {
                if (isWorking && !Interfaces.mixVecData.isEmpty()) frame = Interfaces.mixVecData.remove(0);
            }
            if (frame == null) {
                // An empty or paused queue sleeps 10 ms instead of spinning.
                SystemClock.sleep(10);
            } else {
                track.write(frame, 0, frame.length);
                playedSamples += frame.length;
            }
        }
    }

    public long getCurrentTime() {
        // For example, 16000 samples at 8000 Hz give 16000 * 1000 / 8000 = 2000 ms.
        return playedSamples * 1000 / sampleRate;
    }

    public synchronized void stop() {
        thread = null;
        if (track.getState() == AudioTrack.STATE_INITIALIZED) track.stop();
        track.release();
    }
}
