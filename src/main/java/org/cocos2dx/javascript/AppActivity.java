/*
 * Hosts the Cocos2d-x game on Android and gives the script layer static entry points for device
 * info, WeChat and Alipay, Alibaba Cloud OSS downloads, a SQLite account table, audio recording,
 * speech, QR scanning and Agora video views. Every helper goes through the static mContext set in
 * onCreate, so none may run before the activity exists. Answers that arrive later, such as a scan
 * result, payment, download or permission grant, go back as JavaScript calls through evalJs. The
 * shared statics fix the order callers must keep: wxRegisterApp before other WeChat calls,
 * initializeEngine before engine calls, openSql before sqlFunc, and a setup call before a view
 * slot is moved or shown.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.oss.*;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.*;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.*;

import io.agora.rtc.RtcEngine;

import java.io.File;
import java.util.*;

import org.cocos2dx.lib.*;
import org.json.*;

public class AppActivity extends Cocos2dxActivity {
    /**
     * LOCAL, REMOTE and THIRD index the views array. SCAN is the request code that
     * onActivityResult matches for the scanner; the permission codes 301 and 302 are written as
     * literals instead.
     */
    private static final int LOCAL = 0, REMOTE = 1, THIRD = 2, SCAN = 303;
    /**
     * Set in onCreate and read by every static helper, so a call made before the activity is
     * created throws NullPointerException.
     */
    public static AppActivity mContext;
    /**
     * Stays null until wxRegisterApp runs. The share, auth and pay helpers and WXEntryActivity all
     * dereference it.
     */
    public static IWXAPI api;
    /**
     * Created by initializeEngine. Every engine wrapper below dereferences it, so that call must
     * come first.
     */
    static RtcEngine engine;
    /**
     * One slot per LOCAL, REMOTE and THIRD view; a null slot means that view is not in the layout.
     */
    static SurfaceView[] views = new SurfaceView[3];
    /**
     * Holds only the latest OSS download, so cancelDownloadObject can cancel it; starting another
     * download replaces it.
     */
    static OSSAsyncTask task;
    static SQLiteDatabase database;
    static MediaRecorder recorder;
    static TextToSpeech speech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The returned instance is discarded. The call makes Interfaces.getInstance run during
        // creation, before the lifecycle forwards below use it.
        Interfaces.getInstance();
    }

    /**
     * Each lifecycle callback runs super first and then forwards the same event to the Interfaces
     * singleton.
     */
    @Override
    protected void onResume() { super.onResume(); Interfaces.getInstance().onInterfaceResume(); }
    @Override
    protected void onPause() { super.onPause(); Interfaces.getInstance().onInterfacePause(); }
    @Override
    protected void onRestart() { super.onRestart(); Interfaces.getInstance().onInterfaceRestart(); }
    @Override
    protected void onDestroy() { super.onDestroy(); Interfaces.getInstance().onInterfaceDestroy(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first requested permission is checked. A denial, or an empty grantResults from
        // a cancelled request, does nothing, so the feature that asked is never retried. Code 301
        // replays setClientRole("1"), and code 302 lets Interfaces start the recorder.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 301) setClientRole("1");
            if (requestCode == 302) Interfaces.initSpeexRecorderCBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scan text goes through JSONObject.quote so quotes or backslashes cannot break the
        // script. For example, abc becomes cc.esp.sdk.onScanQRCodeResult("abc").
        if (requestCode == SCAN && resultCode == RESULT_OK)
            evalJs("cc.esp.sdk.onScanQRCodeResult(" + JSONObject.quote(data.getStringExtra("SCAN_RESULT")) + ")");
    }

    /**
     * Callable from any thread: the script is handed to the GL thread, where the Cocos2d-x bridge
     * evaluates it.
     */
    public static void evalJs(String script) {
        mContext.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }

    /**
     * Returns true at once if RECORD_AUDIO is already granted. Otherwise it starts the system
     * prompt and returns false, and the answer arrives later in onRequestPermissionsResult under
     * requestCode.
     */
    public static boolean requestRecord(int requestCode) {
        String[] permission = {"android.permission.RECORD_AUDIO"};
        boolean granted = mContext.checkSelfPermission(permission[0]) == PackageManager.PERMISSION_GRANTED;
        if (!granted) mContext.requestPermissions(permission, requestCode);
        return granted;
    }

    public static int getSdkInt() { return Build.VERSION.SDK_INT; }
    public static int getVersionCode() { return packageInfo().versionCode; }
    public static String getVerName() { return packageInfo().versionName; }
    public static String getApplicationId() { return mContext.getPackageName(); }
    public static String getBrand() { return Build.BRAND; }
    public static String getModel() { return Build.MODEL; }

    /**
     * Wraps the checked NameNotFoundException so the version getters need not declare it; asking
     * for the app's own package is expected to succeed.
     */
    private static PackageInfo packageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns an empty string instead of null when the device has no ID or the phone-state
     * permission is missing (SecurityException).
     */
    public static String getPhoneIMEI() {
        try {
            String imei = ((TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDeviceId_2() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress() {
        return ((WifiManager) mContext.getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    public static void wxRegisterApp(String appId) {
        // The third argument asks the WeChat SDK to check the app signature. registerApp must
        // follow before any request is sent.
        api = WXAPIFactory.createWXAPI(mContext, appId, true);
        api.registerApp(appId);
    }

    public static boolean isWxInstalled() {
        return api.isWXAppInstalled();
    }

    public static boolean reqShareSession(String title, String description, String pathImg) {
        return share(title, description, pathImg, SendMessageToWX.Req.WXSceneSession);
    }

    public static boolean reqShareTimeline(String title, String description, String pathImg) {
        return share(title, description, pathImg, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Builds an image message from a local file path, adds the title and description, and picks
     * the chat or Moments scene. It returns sendReq's answer, which is false when WeChat cannot
     * take the request, for example when the app is not installed.
     */
    private static boolean share(String title, String description, String pathImg, int scene) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(pathImg);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = new WXMediaMessage(image);
        req.message.title = title;
        req.message.description = description;
        req.scene = scene;
        return api.sendReq(req);
    }

    public static boolean auth() {
        SendAuth.Req req = new SendAuth.Req();
        // Requests the snsapi_userinfo scope. The login code comes back later through
        // WXEntryActivity.onResp, not from this return value.
        req.scope = "snsapi_userinfo";
        return api.sendReq(req);
    }

    public static boolean wxPay(String appId, String partnerId, String prepayId, String nonceStr,
            String timeStamp, String packageValue, String sign) {
        // All fields pass through unchanged. The payment outcome arrives later in
        // WXPayEntryActivity as an onWxResult call.
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        return api.sendReq(req);
    }

    public static void alipayPay(String orderInfo) {
        // payV2 blocks until the payment flow ends, so it runs on a new thread. The resultStatus
        // is quoted into the callback; a missing value quotes as "". For example, 6001 gives
        // cc.esp.sdk.onAlipayResult("6001").
        new Thread(() -> evalJs("cc.esp.sdk.onAlipayResult("
                + JSONObject.quote(new PayTask(mContext).payV2(orderInfo, true).get("resultStatus")) + ")")).start();
    }

    public static void downloadObjectToFile(String bucketName, String objectName, String fileName) throws Exception {
        // The endpoint and key pair are read from the manifest meta-data keys oss.endpoint,
        // oss.accessKeyId and oss.accessKeySecret. If the manifest has no meta-data, meta is null
        // and this throws.
        Bundle meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        OSSClient oss = new OSSClient(mContext, meta.getString("oss.endpoint"), new OSSPlainTextAKSKCredentialProvider(
                meta.getString("oss.accessKeyId"), meta.getString("oss.accessKeySecret")));
        // Asynchronous, so the method returns at once. JS learns the outcome only through
        // onDownLoadObjectToFileResult(true) or (false).
        task = oss.asyncGetObject(new GetObjectRequest(bucketName, objectName),
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try {
                            // FileOutputStream does not create directories, so the parent of
                            // fileName must already exist. Any copy error is routed to onFailure,
                            // so JS still gets false.
                            ZipUtils.copy(result.getObjectContent(), new File(fileName));
                            evalJs("cc.esp.sdk.onDownLoadObjectToFileResult(true)");
                        } catch (Exception e) {
                            onFailure(request, null, null);
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException client, ServiceException service) {
                        evalJs("cc.esp.sdk.onDownLoadObjectToFileResult(false)");
                    }
                });
    }

    public static void cancelDownloadObject() {
        // Does nothing before the first download; only the most recent task can be cancelled.
        if (task != null) task.cancel();
    }

    public static void openSql(String name) {
        // Opens or creates a database that only this app can access, and replaces the static
        // handle. It must run before sqlFunc.
        database = mContext.openOrCreateDatabase(name, MODE_PRIVATE, null);
        // Because of IF NOT EXISTS, reopening the same file keeps its rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS account (account TEXT, password TEXT)");
    }

    /**
     * Turns every row of account into a JSON object keyed by column name; LinkedHashMap keeps the
     * column order. For example, one row tom/pw gives [{"account":"tom","password":"pw"}], and an
     * empty table gives []. try-with-resources closes the cursor.
     */
    public static String sqlFunc() {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = database.rawQuery("SELECT * FROM account", null)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
                rows.put(new JSONObject(row));
            }
        }
        return rows.toString();
    }

    public static void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive"));
    }

    public static void startRecord(String filePath) {
        // MediaRecorder accepts its setters only in this order: source, format, encoder, output
        // file, then prepare and start. Each call creates a fresh recorder.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopRecord() {
        // Stop, release, then null, so a second stopRecord does nothing.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public static void playTextFromBaidu(String text) {
        // The engine is created lazily on first use and reused. QUEUE_FLUSH cuts off whatever is
        // still being spoken.
        if (speech == null) speech = new TextToSpeech(mContext, null);
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public static void stopTextFromBaidu() {
        // Only stops speaking; the engine is kept for the next playTextFromBaidu.
        if (speech != null) speech.stop();
    }

    public static void scanningQRCode() {
        // Needs an installed app that handles the ZXing SCAN action. Its answer comes back through
        // onActivityResult under SCAN.
        mContext.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN);
    }

    /**
     * The string arguments of these wrappers go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException. joinChannel gets a null token and uid 0, which lets Agora
     * assign the user ID.
     */
    public static void initializeEngine(String appId) { engine = RtcEngine.create(mContext, appId); }
    public static void setChannelProfile(String profile) { engine.setChannelProfile(Integer.parseInt(profile)); }
    public static void setClientRole(String role) { engine.setClientRole(Integer.parseInt(role)); }
    public static void setAudienceJoin(String channel, String name) { engine.joinChannel(null, channel, name, 0); }
    public static void leaveChannel() { engine.leaveChannel(); }
    public static void enableVideo() { engine.enableVideo(); }
    public static void disableVideo() { engine.disableVideo(); }
    public static void enableAudio() { engine.enableAudio(); }
    public static void disableAudio() { engine.disableAudio(); }
    public static void enableLocalAudio(boolean enabled) { engine.enableLocalAudio(enabled); }
    public static void enableLocalVideo(boolean enabled) { engine.enableLocalVideo(enabled); }
    public static void muteLocalVideoStream(boolean muted) { engine.muteLocalVideoStream(muted); }
    public static void muteRemoteVideoStream(int uid, boolean muted) { engine.muteRemoteVideoStream(uid, muted); }
    public static void startPreview() { engine.startPreview(); }
    public static void stopPreview() { engine.stopPreview(); }

    public static void setupLocalVideo() {
        // Views may be created and attached only on the UI thread, so the work is posted there.
        mContext.runOnUiThread(() -> engine.setupLocalVideo(addView(LOCAL)));
    }

    public static void setupRemoteVideo(int uid, boolean mirror) {
        // The first remote user takes the REMOTE slot; later ones go to THIRD while REMOTE is
        // occupied. For example, uid 7 fills REMOTE and uid 8 fills THIRD, and a further user
        // replaces the THIRD reference.
        mContext.runOnUiThread(() -> engine.setupRemoteVideo(addView(views[REMOTE] == null ? REMOTE : THIRD), uid, mirror));
    }

    private static SurfaceView addView(int slot) {
        views[slot] = new SurfaceView(mContext);
        // -2 is WRAP_CONTENT for both width and height. The view sits at the top-left with no
        // margins until setLayout moves it.
        mContext.mFrameLayout.addView(views[slot], new FrameLayout.LayoutParams(-2, -2));
        return views[slot];
    }

    /**
     * The Pos setters change the left and top margins and the Size setters change width and
     * height. Their strings are parsed later on the UI thread, and the slot must already hold a
     * view.
     */
    public static void setLocalCameraVisibility(boolean visibility) { setVisibility(LOCAL, visibility); }
    public static void setLocalCameraPos(String x, String y) { setLayout(LOCAL, x, y, false); }
    public static void setLocalCameraSize(String width, String height) { setLayout(LOCAL, width, height, true); }
    public static void setThirdCameraVisibility(boolean visibility) { setVisibility(THIRD, visibility); }
    public static void setThirdCameraPos(String x, String y) { setLayout(THIRD, x, y, false); }
    public static void setThirdCameraSize(String width, String height) { setLayout(THIRD, width, height, true); }
    public static void setCameraVisibility(boolean visibility) { setVisibility(REMOTE, visibility); }
    public static void setCameraPos(String x, String y) { setLayout(REMOTE, x, y, false); }
    public static void setCameraSize(String w, String h) { setLayout(REMOTE, w, h, true); }
    public static void removeLocalView() { removeView(LOCAL); }
    public static void removeRemoteView() { removeView(REMOTE); }
    public static void removeThirdView() { removeView(THIRD); }

    private static void setVisibility(int slot, boolean visible) {
        // INVISIBLE, not GONE, so the view keeps its place in the layout.
        mContext.runOnUiThread(() -> views[slot].setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * size true writes width and height; false writes leftMargin and topMargin. Calling
     * setLayoutParams again makes the layout apply the change. For example,
     * setCameraPos("10","20") puts the remote view at left 10 and top 20.
     */
    private static void setLayout(int slot, String first, String second, boolean size) {
        mContext.runOnUiThread(() -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) views[slot].getLayoutParams();
            int a = Integer.parseInt(first), b = Integer.parseInt(second);
            if (size) {
                params.width = a;
                params.height = b;
            } else {
                params.leftMargin = a;
                params.topMargin = b;
            }
            views[slot].setLayoutParams(params);
        });
    }

    public static void setCameraMove(boolean move) {
        // With move false the listener is removed. Otherwise every touch sets the local view's
        // top-left margins to the raw screen coordinates of the touch and consumes the event; a
        // touch at 50,60 moves it to left 50.
        mContext.runOnUiThread(() -> views[LOCAL].setOnTouchListener(!move ? null : (view, event) -> {
            setLayout(LOCAL, "" + (int) event.getRawX(), "" + (int) event.getRawY(), false);
            return true;
        }));
    }

    private static void removeView(int slot) {
        // Clearing the slot lets setupRemoteVideo use REMOTE again for the next remote user.
        mContext.runOnUiThread(() -> {
            mContext.mFrameLayout.removeView(views[slot]);
            views[slot] = null;
        });
    }
}
