// Stand-in for Agora's RTC engine: calls do nothing but keep the role and channel.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

public class RtcEngine {
    public int clientRole = -1;
    public String channel;

    /**
     * Ignores context and appId and always returns a new engine, unlike Agora's create, which
     * starts the SDK with them.
     */
    public static RtcEngine create(Context context, String appId) { return new RtcEngine(); }
    public void setChannelProfile(int profile) { }
    public void setClientRole(int role) { clientRole = role; }
    public void joinChannel(String token, String channel, String info, int uid) { this.channel = channel; }
    public void leaveChannel() { channel = null; }
    public void enableVideo() { }
    public void disableVideo() { }
    public void enableAudio() { }
    public void disableAudio() { }
    public void enableLocalAudio(boolean enabled) { }
    public void enableLocalVideo(boolean enabled) { }
    public void muteLocalVideoStream(boolean muted) { }
    public void muteRemoteVideoStream(int uid, boolean muted) { }
    public void startPreview() { }
    public void stopPreview() { }
    public void setupLocalVideo(SurfaceView view) { }
    public void setupRemoteVideo(SurfaceView view, int uid, boolean mirror) { }
}
