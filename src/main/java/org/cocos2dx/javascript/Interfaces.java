/*
 * Exposes static entry points for the script layer. Most of them forward directly to static
 * methods on AppActivity for sharing, payment, channel and camera control, device info, storage
 * and installs. The class also holds the voice playback state. Encoded frames arrive as
 * comma-separated byte strings and are decoded into 160-sample buffers. Teacher and student
 * samples are queued in shared static lists, mixed into 160-sample frames and appended to
 * mixVecData, after which player.startThread is called. Recording runs the other way: the recorder
 * reports data to the singleton, which posts it back to script on the GL thread.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Extends Cocos2dxHelper and implements the recorder listener so that one instance can receive
 * recorded data. Almost every other member is static and shared by all callers.
 */
public class Interfaces extends Cocos2dxHelper implements SpeexTalkRecorder.onRecorderListener {
    private static final String TAG = "mContext";
    private static Interfaces mInstance;

    //语音相关
    public static SpeexTalkRecorder recorder;
    public static SpeexTalkPlayer player;
    public static Speex speex;
    public static int bitsInFrame = 0;
    public static int sampleRate = 0;
    public static int channelNum = 0;
    /**
     * Output buffers for speex.decode, one for the teacher path and one for the student path.
     * Their fixed length of 160 sets the frame size that both the queueing and the mixing loops
     * assume.
     */
    public static short[] decodedShorts=new short[160];
    public static short[] decodedShorts2=new short[160];
    /**
     * Cap on queued student samples, checked before each student frame is appended.
     */
    public static int TotalJitterBufferLen=16000;
    /**
     * Each list is a FIFO of decoded samples: new samples go on the end and are taken from index
     * 0. They are cleared on pause, destroy and player teardown.
     */
    public static ArrayList<Short> teacherSoundData=new ArrayList<Short>();
    public static ArrayList<Short> studentSoundData=new ArrayList<Short>();
    /**
     * Queue of mixed 160-sample frames. Its size gates whether new teacher frames are accepted at
     * all.
     */
    public static Vector<short[]> mixVecData=new Vector<short[]>();
    /**
     * Counts decoded samples dropped because mixVecData was full. getSpeexCurrentTime adds
     * skipSoundLen/8 to its result, so dropped audio still advances the reported time.
     */
    public static int skipSoundLen;
    public static int skipTimeDur;
    static {
        skipSoundLen=0;
        skipTimeDur=0;
    }

    public void onInterfaceResume() {
        Log.d(TAG, "onResume: 唤醒");
    }

    /**
     * Pausing stops the player's work flag and discards every queued sample, so audio received
     * before the pause is not played after resume. Nothing happens if initSpeexPlayer has not run.
     */
    public void onInterfacePause() {
        Log.d(TAG, "onPause: 停止");
        if (player!=null)
        {
            player.isWorking=false;
            mixVecData.clear();
            teacherSoundData.clear();
            studentSoundData.clear();
        }
    }

    /**
     * Same as pause, but it also stops the player. Clearing happens before stop.
     */
    public void onInterfaceDestroy() {
        Log.d(TAG, "onDestroy: 销毁");
        if (player!=null)
        {
            player.isWorking=false;
            mixVecData.clear();
            teacherSoundData.clear();
            studentSoundData.clear();
            player.stop();
        }
    }
    /**
     * Only re-raises the work flag. The queues were emptied on pause, so playback restarts from
     * new frames.
     */
    public void onInterfaceRestart() {
        Log.d(TAG, "onRestart: 开始");
        if (player!=null)
        {
            player.isWorking=true;
        }
    }

    /**
     * Lazily creates the single instance. Recorder callbacks are delivered to this instance, so it
     * must exist before a recorder is built.
     */
    public static Interfaces getInstance() {
        if (mInstance == null) {
            mInstance = new Interfaces();
        }
        return mInstance;

    }

    public static void wxRegisterApp(String Appid) {
        AppActivity.wxRegisterApp(Appid);
    }

    public static boolean wxInstall() {

        return AppActivity.isWxInstalled();
    }

    public static boolean wxShareSession(String title, String description, String pathImg)
    {
        return AppActivity.reqShareSession(title,description,pathImg);
    }

    public static boolean wxShareTimeline(String title,String description,String pathImg)
    {
        return AppActivity.reqShareTimeline(title,description,pathImg);
    }

    public static boolean wxAuth()
    {
        return AppActivity.auth();
    }


    /**
     * Only failure is reported back to script, as unZipFolderResult(false), posted on the GL
     * thread. Success sends nothing from here.
     */
    public static void unZipFolder(String zipFileString, String outPathString)
    {
        try{
            ZipUtils.UnZipFolder(zipFileString, outPathString);
        }catch (Exception e)
        {
            AppActivity.mContext.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.esp.sdk.unZipFolderResult(false)");

                }
            });
        }
    }

    /**
     * Any exception thrown by the AppActivity call is logged and turned into
     * onDownLoadObjectToFileResult(false) on the GL thread.
     */
    public static void downloadObjectToFile(String bucketName,String objectName,String fileName)
    {
        try{
            AppActivity.downloadObjectToFile(bucketName,objectName,fileName);
        }catch (Exception e)
        {
            Log.d(TAG, "run: 下载错误2");
            e.printStackTrace();
            AppActivity.mContext.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.esp.sdk.onDownLoadObjectToFileResult(false)");

                }
            });
        }
    }

    public static void cancelDownloadObject()
    {
        AppActivity.cancelDownloadObject();
    }

    //设备与应用信息获取
    public static int getSdkInt()
    {
        Log.d(TAG, "设备api"+AppActivity.getSdkInt());
        return AppActivity.getSdkInt();
    }
    public static int getVersionCode()
    {
        Log.d(TAG, "versionCode"+AppActivity.getVersionCode());
        return AppActivity.getVersionCode();
    }
    public static String getVerName()
    {
        Log.d(TAG, "versionName"+AppActivity.getVerName());
        return AppActivity.getVerName();
    }

    public static String getPackageName()
    {
        Log.d(TAG, "packageName"+AppActivity.getApplicationId());
        return AppActivity.getApplicationId();
    }

    public static void initThirdVideo() {

    }

    public static void initRemoteVideo() {

    }

    public static void setupLocalVideo() {
        AppActivity.setupLocalVideo();
    }



    public static void setChannelProfile(String profile) {
        AppActivity.setChannelProfile(profile);
    }

    public static void setClientRole(String role) {
        // A role that is not an integer string makes parseInt throw. For role 1, if
        // requestRecord(301) returns false, the role is not applied. Any other role is applied
        // without a permission request.
        if(Integer.parseInt(role)==1)
            if(!AppActivity.requestRecord(301)) {
            return;
        }
        AppActivity.setClientRole(role);
    }

    public static void joinChannel(String channel, String name) {
        AppActivity.setAudienceJoin(channel,name);
    }

    public static void setLocalCameraVisibility(boolean visibility) {
        AppActivity.setLocalCameraVisibility(visibility);
    }

    public static void setLocalCameraPos(String x, String y) {
        AppActivity.setLocalCameraPos(x, y);
    }

    public static void setLocalCameraSize(String width, String height) {
        AppActivity.setLocalCameraSize(width, height);
    }

    public static void setThirdCameraVisibility(boolean visibility) {
        AppActivity.setThirdCameraVisibility(visibility);
    }

    public static void setThirdCameraPos(String x, String y) {
        AppActivity.setThirdCameraPos(x, y);
    }

    public static void setThirdCameraSize(String width, String height) {
        AppActivity.setThirdCameraSize(width, height);
    }

    public static void setCameraMove(boolean move) {
        AppActivity.setCameraMove(move);
    }

    public static void setupRemoteVideo(int uid, boolean mirror) {
        AppActivity.setupRemoteVideo(uid, mirror);
    }

    public static void initAgora(String appid) {
        //新建agora引擎，并初始化
        Log.d(TAG, "initAgora: 初始化"+appid);
        AppActivity.initializeEngine(appid);
    }

    public static void leaveChannel() {
        AppActivity.leaveChannel();
    }

    public static void enableVideo() {
        AppActivity.enableVideo();
    }

    public static void disableVideo() {
        AppActivity.disableVideo();
    }

    public static void muteLocalVideoStream(boolean muted) {
        AppActivity.muteLocalVideoStream(muted);
    }

    public static void muteRemoteVideoStream(int uid, boolean muted) {
        AppActivity.muteRemoteVideoStream(uid,muted);
    }

    public static void startPreview() {
        AppActivity.startPreview();
    }

    public static void stopPreview() {
        AppActivity.stopPreview();
    }

    public static void enableAudio() {
        AppActivity.enableAudio();
    }

    public static void disableAudio() {
        AppActivity.disableAudio();
    }

    public static void enableLocalAudio(boolean enabled) {
        AppActivity.enableLocalAudio(enabled);
    }



    //数据库接口
    public static boolean openSqlBase(String name)
    {
        // Returns true regardless of what openSql does.
        AppActivity.openSql(name);
        return true;
    }

    public static String selectAccountFunc()
    {
        return AppActivity.sqlFunc();
    }


    //获取设备IMEI序列号
    public static String getPhoneIMEI()
    {
        return AppActivity.getPhoneIMEI();
    }

    //获取设备唯一id
    public static String getDeviceId()
    {
        Log.d(TAG, "设备id"+AppActivity.getDeviceId_2());
        return AppActivity.getDeviceId_2();
    }
    /**
     * Returns the same value as getDeviceId, without logging.
     */
    public static String getDeviceUUID()
    {
        return AppActivity.getDeviceId_2();
    }
    //获取手机品牌
    public static String getBrand()
    {
        Log.d(TAG, "设备品牌"+AppActivity.getBrand());
        return AppActivity.getBrand();
    }

    //获取手机型号
    public static String getModel()
    {
        Log.d(TAG, "设备品牌"+AppActivity.getModel());
        return AppActivity.getModel();
    }

    //获取MAC地址
    public static String getMacAddress()
    {
        return AppActivity.getMacAddress();
    }

    //安装APK包
    public static void installApk(String pathString)
    {
        Log.d(TAG, "apk路径:"+pathString);
        AppActivity.installApk(pathString);
    }






    /**
     * This and the next three wrappers return true whatever the AppActivity call does.
     */
    public static boolean startRecorder(String filePath)
    {
        AppActivity.startRecord(filePath);
        return true;
    }

    public static boolean stopRecorder()
    {
        AppActivity.stopRecord();
        return true;
    }

    public static boolean playTextFromBaidu(String text)
    {
        AppActivity.playTextFromBaidu(text);
        return true;
    }
    public static boolean stopTextFromBaidu()
    {
        AppActivity.stopTextFromBaidu();
        return true;
    }

    public static void enableLocalVideo(boolean enabled)
    {
        AppActivity.enableLocalVideo(enabled);
    }

    public static void removeLocalView()
    {
        AppActivity.removeLocalView();
    }

    public static void removeRemoteView()
    {
        AppActivity.removeRemoteView();
    }

    public static void removeThirdView()
    {
        AppActivity.removeThirdView();
    }

    public static void setCameraVisibility(boolean visibility)
    {
        AppActivity.setCameraVisibility(visibility);
    }

    public static void setCameraPos(String x,String y)
    {
        AppActivity.setCameraPos(x,y);
    }

    public static void setCameraSize(String w,String h)
    {
        AppActivity.setCameraSize(w,h);
    }

    public static void scanningQRCode()
    {
        AppActivity.scanningQRCode();
    }
    public static void alipayPay(final String strOrderInfo)
    {
        AppActivity.alipayPay(strOrderInfo);
    }

    public static void wxPay(String appId,String partnerId,String prepayId,String nonceStr,String timeStamp,String packageValue,String sign)
    {
        Log.d(TAG, "wxPayappid: "+appId);
        AppActivity.wxPay(appId,partnerId,prepayId,nonceStr,timeStamp,packageValue,sign);
    }

    //声音相关


    public static void decodeSpeexData(String speexData)
    {
        playSpeexData(speexData);
    }
    public static void playSpeexData(String speexData)
    {//实时播放Speex语音数据
        // Input is decimal byte values separated by commas, for example "12,-5,127".
        // Byte.parseByte throws on a value outside -128..127 or on an empty item, which happens
        // for an empty input string.
        String[] speexDatas=speexData.split(",");
        byte[] speexBytes=new byte[speexDatas.length];
        for (int i=0;i<speexBytes.length;i++)
        {
            speexBytes[i] = Byte.parseByte(speexDatas[i]);
        }
        // Decodes the whole frame into the shared teacher buffer, overwriting the previous
        // contents. This needs initSpeexPlayer to have created speex.
        speex.decode(speexBytes, decodedShorts, speexBytes.length);
        // Accepts the frame only while mixVecData holds at most 98 frames. At 99 or more, the
        // decoded samples are counted as skipped instead.
        if (mixVecData.size()+1<100) {
            for (int j=0;j<decodedShorts.length;j++)
            {
                teacherSoundData.add(decodedShorts[j]);
            }

                short[] mixArray = new short[160];//混合后的语音数据
                // Each accepted call appends 160 teacher samples and removes 160, so the teacher
                // queue length does not change across a call.
                if (studentSoundData.size() > 0) {

                    //混合两个数组
                    for (int j = 0; j < 160; j++) {
                        if (studentSoundData.size() > 0) {
                            // Averages one student sample with one teacher sample. The sum is
                            // computed as int before the cast, so it cannot overflow: 30000 and
                            // 20000 give 25000. When the student queue runs out mid-frame, the
                            // rest of the frame is teacher-only.
                            mixArray[j] = (short) ((studentSoundData.get(0) + teacherSoundData.get(0)) / 2);
                            teacherSoundData.remove(0);
                            studentSoundData.remove(0);
                        } else {
                            mixArray[j] = teacherSoundData.get(0);
                            teacherSoundData.remove(0);
                        }
                    }
                } else {

                    // With no student audio queued, the frame is a straight copy of the oldest 160
                    // teacher samples.
                    for (int j = 0; j < 160; j++) {
                        mixArray[j] = (teacherSoundData.get(0));
                        teacherSoundData.remove(0);
                    }
                }
                mixVecData.add(mixArray);


            // Called after every accepted frame, so the player is started again for each frame
            // added.
            player.startThread();
        }
        else
        {
            //缓冲已满，丢弃本帧并累计跳过的长度
            skipSoundLen+=decodedShorts.length;
            // Recomputed from the running total, not from this frame alone. Three dropped frames
            // give 480 samples and a value of 60.
            skipTimeDur=skipSoundLen/8;
        }


    }

    /**
     * Creates the decoder and the player. It must run before any decode call, since both decode
     * methods and getSpeexCurrentTime use these fields.
     */
    public static void initSpeexPlayer(int bitsInFrame, int sampleRate, int channelNum)
    {//初始化speex播放器
        speex = new Speex();
        speex.init();
        Log.d(TAG, "initSpeexPlayer: ");
        player=new SpeexTalkPlayer(bitsInFrame,sampleRate,channelNum);
    }


    public static void decodeStudentSpeexData(String speexData)
    {//解码学生端Speex语音数据并存入缓冲
        String[] speexDatas=speexData.split(",");
        byte[] speexBytes=new byte[speexDatas.length];
        for (int i=0;i<speexBytes.length;i++)
        {
            speexBytes[i] = Byte.parseByte(speexDatas[i]);
        }
        speex.decode(speexBytes, decodedShorts2, speexBytes.length);
        // Student frames are appended only while the total stays under TotalJitterBufferLen. With
        // 15900 samples queued, 15900 + 160 = 16060, so the frame is dropped. Unlike the teacher
        // path, this drop is not added to skipSoundLen.
        if (studentSoundData.size()+decodedShorts2.length<TotalJitterBufferLen) {
            for (int j=0;j<decodedShorts2.length;j++)
            {
                studentSoundData.add(decodedShorts2[j]);
            }
        }

    }


    public static void initSpeexRecorder(int bitsInFrame,int sampleRate,int channelNum)
    {
        // When requestRecord(302) returns false, the parameters are saved and no recorder is
        // built. initSpeexRecorderCBack later uses these saved values to start recording.
        if(!AppActivity.requestRecord(302)) {
            Log.d(TAG, "initSpeexRecorder: 开始录音");
            Interfaces.bitsInFrame=bitsInFrame;
            Interfaces.sampleRate=sampleRate;
            Interfaces.channelNum=channelNum;
            return;
        }
        // Recorder callbacks go to mInstance, which is assigned only in getInstance.
        recorder = new SpeexTalkRecorder(bitsInFrame,sampleRate,channelNum,mInstance);

        recorder.start();
    }


    public static void destroySpeexRecorder()
    {//销毁speex录音器

        if (recorder!=null)
        {
            recorder.stop();
        }
    }

    public static void destroySpeexPlayer()
    {//销毁speex播放器
        if (player!=null)
        {
            player.stop();
            mixVecData.clear();
            teacherSoundData.clear();
            studentSoundData.clear();
        }

    }


    public static String getSpeexCurrentTime()
    {//获取Speex播放器当前时间
        // Returned as a string. It needs a player created by initSpeexPlayer. For example, a
        // player time of 1000 plus 480 skipped samples gives "1060".
        return ""+(player.getCurrentTime()+skipSoundLen/8);
    }

    /**
     * Uses the parameters stored when initSpeexRecorder had to wait for permission. It replaces
     * any recorder previously held in the field.
     */
    public static void initSpeexRecorderCBack()
    {//获得录音权限后开始录音
        recorder = new SpeexTalkRecorder(bitsInFrame,sampleRate,channelNum,mInstance);
        recorder.start();
    }


    @Override
    public void handleRecordData(final byte[] data)
    {//录音回调
        // Arrays.toString produces text such as "[1, -2, 3]". Embedded directly in the evaluated
        // string, this makes the callback receive an array literal. The string is built here, on
        // the recorder's thread, before the task is posted.
        final String dataStr = Arrays.toString(data);
        //在OpenGL线程中把录音数据传给JS
        AppActivity.mContext.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                //录音数据
                Cocos2dxJavascriptJavaBridge.evalString("cc.esp.sdk.onRecorderCallback(" + dataStr + ")");
            }
        });
    }


}
