/*
 * Robolectric tests that call Interfaces' static entry points against a fresh AppActivity. They
 * check results mainly through the scripts sent to JS, which js() reads from the log. Asynchronous
 * paths such as recording, payment and download are polled with await.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.Interfaces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.*;
import org.cocos2dx.javascript.wxapi.WXEntryActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InterfacesTest {
    /**
     * A field initializer, so each test gets a new activity and AppActivity.mContext points to it.
     */
    AppActivity activity = Robolectric.setupActivity(AppActivity.class);

    static String js() {
        // Joins every logged script with ";" in log order, so a single assertion can compare the
        // whole call sequence.
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream().map(l -> l.msg + ";").reduce("", String::concat);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s; the failure message shows the JS seen so far.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(js(), done.getAsBoolean());
    }

    @Test
    public void voiceFramesRecordThenPlayAndAFullPausedQueueDropsOne() throws Exception {
        initSpeexRecorder(16, 8000, 1);
        // The recorder first asks for RECORD_AUDIO with code 302; granting it below is what starts
        // recording.
        assertEquals("302", shadowOf(activity).getLastRequestedPermission().requestCode + js());
        activity.onRequestPermissionsResult(302, null, new int[]{0});
        await(() -> js().startsWith("cc.esp.sdk.onRecorderCallback(["));
        destroySpeexRecorder();
        // The regex drops everything up to the first "[", everything from the first "]", and
        // spaces, leaving the first frame's comma-separated values.
        String frame = js().replaceAll("].*|.*\\[| ", "");
        initSpeexPlayer(16, 8000, 1);
        // While paused the player consumes nothing, so the queue sizes checked next do not depend
        // on timing.
        activity.onPause();
        decodeStudentSpeexData(frame);
        for (int i = 0; i < 100; i++) playSpeexData(frame);
        assertEquals("99 0 20", mixVecData.size() + " " + studentSoundData.size() + " " + skipTimeDur);
        getInstance().onInterfaceRestart();
        // 2000 ms means 16000 samples were played at 8000 Hz.
        await(() -> getSpeexCurrentTime().equals("2000"));
        destroySpeexPlayer();
    }

    @Test
    public void videoSessionAndViews() {
        initAgora("app");
        setClientRole("1");
        // The role stays -1 until the permission is granted; the grant replays setClientRole("1").
        assertEquals("301 -1", shadowOf(activity).getLastRequestedPermission().requestCode + " " + AppActivity.engine.clientRole);
        activity.onRequestPermissionsResult(301, null, new int[]{0});
        joinChannel("room", "tom");
        setupLocalVideo();
        setupRemoteVideo(7, false);
        setupRemoteVideo(8, true);
        // Cloned so the test still holds the third view after removeThirdView clears its slot.
        View[] views = AppActivity.views.clone();
        setCameraPos("10", "20");
        setThirdCameraSize("30", "40");
        setLocalCameraVisibility(false);
        setCameraMove(true);
        // Action 2 is ACTION_MOVE at 50,60, which the move listener turns into the local view's
        // new margins.
        views[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, 2, 50, 60, 0));
        removeThirdView();
        // Runs what is queued on the main looper, including layout, before positions are read.
        ShadowLooper.idleMainLooper();
        assertEquals("1 room 4 50 10 20 30 null", AppActivity.engine.clientRole + " " + AppActivity.engine.channel + " "
                + views[0].getVisibility() + " " + views[0].getLeft() + " " + views[1].getLeft() + " " + views[1].getTop() + " "
                + views[2].getLayoutParams().width + " " + views[2].getParent());
    }

    @Test
    public void weChatAnswersFalseWithoutItsAppAndAnswersReachJs() throws Exception {
        wxRegisterApp("wx1");
        // Without WeChat installed, each of these calls returns false.
        assertFalse(wxInstall() || wxShareSession("t", "d", "/a") || wxAuth());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        // The response goes straight to onResp instead of arriving through an Intent.
        Robolectric.setupActivity(WXEntryActivity.class).onResp(resp);
        alipayPay("order");
        // Alipay answers on its own thread, hence the polling.
        await(() -> js().equals("cc.esp.sdk.onWxResult(1,0,\"c0de\");cc.esp.sdk.onAlipayResult(\"6001\");"));
    }

    @Test
    public void unzipsDownloadsIntoTheUnzippedFolderAndReadsAccounts() throws Exception {
        File dir = Files.createTempDirectory("t").toFile(), zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive holds only d/x, with no entry for d, so the unzip must create the folder
            // itself.
            out.putNextEntry(new ZipEntry("d/x"));
        }
        unZipFolder(zip.getPath(), dir.getPath());
        // A local server answers /bucket/obj with the two bytes "hi".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/bucket/obj", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("hi".getBytes());
            exchange.close();
        });
        server.start();
        // The download overwrites the unzipped file d/x, so the file then reads "hi".
        downloadObjectToFile("bucket", "obj", dir + "/d/x");
        await(() -> js().equals("cc.esp.sdk.unZipFolderResult(true);cc.esp.sdk.onDownLoadObjectToFileResult(true);"));
        server.stop(0);
        openSqlBase("accounts.db");
        AppActivity.database.execSQL("INSERT INTO account VALUES ('tom', 'pw')");
        assertEquals("hi[{\"account\":\"tom\",\"password\":\"pw\"}]", Files.readString(dir.toPath().resolve("d/x")) + selectAccountFunc());
    }

    @Test
    public void readsDeviceInfoAndStartsInstallerRecorderSpeechAndScanner() {
        ShadowBuild.setBrand("acme");
        // "android_id" is the key behind Settings.Secure.ANDROID_ID.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1");
        installApk("/a.apk");
        startRecorder("/r.m4a");
        ShadowMediaRecorder recorder = shadowOf(AppActivity.recorder);
        stopRecorder();
        playTextFromBaidu("hi");
        Intent install = shadowOf(activity).getNextStartedActivity();
        scanningQRCode();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, -1, new Intent().putExtra("SCAN_RESULT", "abc"));
        assertEquals("1.0 org.cocos2dx.javascript acme a1 file:///a.apk /r.m4a6 hi com.google.zxing.client.android.SCAN "
                + "cc.esp.sdk.onScanQRCodeResult(\"abc\");", getVerName() + " " + getPackageName() + " " + getBrand() + " "
                + getDeviceId() + " " + install.getData() + " " + recorder.getOutputPath() + recorder.getState() + " "
                + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() + " " + scan.getAction() + " " + js());
    }
}
