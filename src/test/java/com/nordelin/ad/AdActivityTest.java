/*
 * Robolectric tests that start AdActivity with an Intent like the host app's and check what it
 * shows and which beacons it sends. A JDK HttpServer on a free local port acts as the ad server:
 * it serves a 4x4 PNG at /icon.png and queues the URI of every other request. Tests read that
 * queue with nextRequest and assertNoRequest. The tests need no real playback: helpers walk the
 * decor view to find views, call the VideoView listeners through shadows, and advance the main
 * looper clock to release the delayed start beacon. The server, base and queue are static and
 * shared by all tests, so the queue is cleared before each one.
 */
package com.nordelin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    // 広告サーバーの代わり: アイコンを返し、それ以外のリクエスト(ビーコン)を記録する
    private static HttpServer server;
    /**
     * Set only once the server has started; adIntent builds every URL from it, so an Intent built
     * earlier would contain "null".
     */
    private static String base;
    /**
     * Thread-safe and unbounded: the server's handler thread adds and the test thread polls with a
     * timeout.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    // どのビーコンにも付く広告の項目(キャリアは一度だけエンコードされる)
    private static final String FIELDS = "t=tx1&s=app1&ty=u1&c=c1&a=f1&dt=Android&dv=" + Build.VERSION.RELEASE + "&cr=NTT+DOCOMO";

    @BeforeClass
    public static void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded once and reused for every icon request; the 4-pixel width is checked after the
        // activity decodes it.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port; the real one is read back into base after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            // Only the path is compared, so icon fetches never enter the queue and cannot be
            // mistaken for beacons.
            if (exchange.getRequestURI().getPath().equals("/icon.png")) {
                body = png.toByteArray();
            } else {
                requests.add(exchange.getRequestURI().toString());
            }
            // A length of -1 means no response body, so the write of an empty array that follows
            // sends nothing.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        // Without this, a beacon that arrives late from one test would be read by nextRequest in
        // the next.
        requests.clear();
    }

    /**
     * Form encoding, so a space becomes '+', e.g. "a b" gives "a+b".
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // ホストアプリが AdActivity を起動するときの Intent
    private static Intent adIntent(boolean withIcon) throws Exception {
        // Text fields and endUrl are passed encoded and the paths bare; the expected click URL,
        // base + "/click?...", shows the activity joining the decoded endUrl with clickPath.
        HashMap<String, String> ad = new HashMap<>();
        ad.put("title", enc("夏のセール"));
        ad.put("clientname", enc("ノルデリン商事"));
        ad.put("description", enc("今だけ半額、送料無料です。"));
        ad.put("buttonText", enc("詳しく見る"));
        ad.put("fullMovieUrl", base + "/movie.mp4");
        ad.put("endUrl", enc(base));
        ad.put("startPath", "/start");
        ad.put("endPath", "/end");
        ad.put("clickPath", "/click");
        ad.put("transactionId", "tx1");
        ad.put("campaignId", "c1");
        ad.put("fullId", "f1");
        // With no iconUrl key the activity creates no icon view, leaving the overlay as the only
        // ImageView.
        if (withIcon) {
            ad.put("iconUrl", enc(base + "/icon.png"));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.nordelin.ad", AdActivity.class.getName());
        intent.putExtra("appId", "app1");
        intent.putExtra("udid", "u1");
        intent.putExtra("carrier", "NTT DOCOMO");
        intent.putExtra("bannerBeaconEndUrl", base + "/banner");
        intent.putExtra("arrayList", ad);
        return intent;
    }

    /**
     * Pre-order depth-first walk: a group is added before its children. That fixes the index order
     * that button() and overlay() rely on.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Starts at the decor view so the whole window is searched; package-private so
     * AdActivityLauncher can reuse it.
     */
    static <T extends View> List<T> views(AdActivity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    private static AdActivity start() throws Exception {
        return Robolectric.buildActivity(AdActivity.class, adIntent(false)).setup().get();
    }

    private static VideoView video(AdActivity activity) {
        return views(activity, VideoView.class).get(0);
    }

    // 再生ボタンのオーバーレイ
    private static ImageView overlay(AdActivity activity) {
        // With an icon, the icon is the second ImageView, index 1.
        return views(activity, ImageView.class).get(0);
    }

    // 0: 上のランディングボタン, 1: アプリに戻る, 2: 全画面表示, 3: 下のランディングボタン
    private static Button button(AdActivity activity, int index) {
        return views(activity, Button.class).get(index);
    }

    private static void tap(View view) {
        // Sends a lone ACTION_UP at (0,0) with no ACTION_DOWN before it, so these tests pass only
        // if the activity acts on the up event itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void pressBack(AdActivity activity) {
        // Only the down event is dispatched; the tests expect the activity to act on it without a
        // matching ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String nextRequest() throws InterruptedException {
        // Beacons are sent off the main thread, so this waits up to 10 seconds and returns the
        // oldest one. That lets tests check order, e.g. end before banner.
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the ad server", request);
        return request;
    }

    private static void assertNoRequest() throws InterruptedException {
        // Waits 500 ms of real time without idling the looper, so a beacon that a looper delay
        // still holds back cannot arrive here.
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }

    // 動画の準備ができ、1秒後に開始ビーコンが届く
    private static void play(VideoView video) throws InterruptedException {
        // Advancing one second releases the start beacon. The start beacon carries only FIELDS,
        // with no cf or pt.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("/start?" + FIELDS, nextRequest());
    }

    // 動画が最後まで再生され、終了ビーコンが届く
    private static void complete(VideoView video) throws InterruptedException {
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Only the prefix is checked because pt depends on the playback position.
        assertTrue(nextRequest().startsWith("/end?" + FIELDS + "&cf=1&"));
    }

    private static void assertLanding(AdActivity activity) {
        // Returns and removes the next started Intent, or null if none, in which case getAction
        // throws.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "/click?" + FIELDS + "&rd=true", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheDecodedAdAndItsIcon() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, adIntent(true)).setup().get();

        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        assertEquals(List.of("夏のセール", "ノルデリン商事", "詳しく見る", "< アプリに戻る", "全画面表示",
                "今だけ半額、送料無料です。", "詳しく見る", "Ads by NordeLin"), texts);
        assertEquals(base + "/movie.mp4", shadowOf(video(activity)).getVideoURIString());

        ImageView icon = views(activity, ImageView.class).get(1);
        // The icon is loaded off the main thread; this polls up to 100 times 50 ms, about 5
        // seconds, idling the main looper each time so the posted drawable update can run.
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(icon.getDrawable());
        // A width of 4 proves the drawable is the server's 4x4 PNG.
        assertEquals(4, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void opensWithoutIconWhenTheAdHasNone() throws Exception {
        AdActivity activity = start();

        assertEquals(1, views(activity, ImageView.class).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playsAndSendsTheStartBeaconOneSecondLater() throws Exception {
        AdActivity activity = start();
        VideoView video = video(activity);

        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Preparing hides the spinner and starts the video at once, while the start beacon waits
        // for the looper clock.
        assertEquals(View.INVISIBLE, views(activity, ProgressBar.class).get(0).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The looper clock has not moved yet, so no start beacon may arrive here.
        assertNoRequest();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("/start?" + FIELDS, nextRequest());
    }

    @Test
    public void endOfTheVideoSendsTheEndBeaconAndAsksToOpenTheLanding() throws Exception {
        AdActivity activity = start();
        VideoView video = video(activity);
        play(video);
        // 12345 ms leads to pt=12.0 in the end beacon below, i.e. whole seconds as a decimal.
        video.seekTo(12345);

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertEquals("/end?" + FIELDS + "&cf=1&pt=12.0", nextRequest());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("夏のセール", shadowOf(dialog).getTitle());
        assertEquals("詳しく見る", shadowOf(dialog).getMessage());

        // Each click is followed by idling the main looper so handling posted by the dialog runs;
        // cancelling keeps the activity open, and only the positive button opens the landing page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertLanding(activity);
    }

    @Test
    public void overlayReplaysOnlyAfterTheEnd() throws Exception {
        AdActivity activity = start();
        VideoView video = video(activity);
        play(video);

        // Tapping the overlay during playback must not restart it: after another second no second
        // start beacon arrives.
        tap(overlay(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNoRequest();

        // Pausing first moves the state away from START, so the START check after the replay tap
        // proves the tap restarted playback.
        video.pause();
        complete(video);
        tap(overlay(activity));
        assertEquals(View.INVISIBLE, overlay(activity).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("/start?" + FIELDS, nextRequest());
    }

    @Test
    public void landingButtonsOpenTheLandingPage() throws Exception {
        // Each index gets a new activity because opening the landing page finishes the current
        // one.
        for (int index : new int[] {0, 3}) {
            AdActivity activity = start();
            tap(button(activity, index));
            assertLanding(activity);
        }
    }

    @Test
    public void backBeforeTheEndSendsAnUnfinishedEndBeacon() throws Exception {
        AdActivity activity = start();
        tap(button(activity, 1));
        // Nothing has played, so the end beacon reports cf=0 and pt=0.0.
        assertEquals("/end?" + FIELDS + "&cf=0&pt=0.0", nextRequest());
        assertTrue(activity.isFinishing());

        activity = start();
        pressBack(activity);
        assertEquals("/end?" + FIELDS + "&cf=0&pt=0.0", nextRequest());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheEndSendsNoSecondEndBeacon() throws Exception {
        AdActivity activity = start();
        // complete() consumes the cf=1 end beacon. A later cf=0 beacon from this first activity
        // would make the second complete() fail its prefix check, and assertNoRequest covers the
        // second activity.
        complete(video(activity));
        tap(button(activity, 1));
        assertTrue(activity.isFinishing());

        activity = start();
        complete(video(activity));
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertNoRequest();
    }

    @Test
    public void switchesToFullScreenAndBack() throws Exception {
        AdActivity activity = start();
        VideoView video = video(activity);

        tap(button(activity, 2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // In full screen, back returns to portrait instead of finishing.
        pressBack(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        // A tap on the video enters full screen, and a second tap at once is ignored. Only after
        // about a second of real time does a tap go back to portrait, so Thread.sleep is used
        // rather than the looper clock.
        tap(video);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        tap(video);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Thread.sleep(1100);
        tap(video);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void leavingTheAppSendsTheEndAndBannerBeacons() throws Exception {
        // The controller is kept so userLeaving() can be called, which makes the activity send the
        // end beacon and then the banner beacon, in that order.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, adIntent(false)).setup();

        controller.userLeaving();
        assertEquals("/end?" + FIELDS + "&cf=0&pt=0.0", nextRequest());
        assertEquals("/banner", nextRequest());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void playerErrorsAndOfflineShowTheNoConnectionDialog() throws Exception {
        AdActivity activity = start();
        // true: エラーを処理済みとし、VideoView 自身のダイアログと onCompletion(終了ビーコン)を出させない
        assertTrue(shadowOf(video(activity)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("インターネットに接続されていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After a player error the overlay is shown, so the user can try again.
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next activity shows the dialog at launch and never sets a
        // video URI; its positive button finishes the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("インターネットに接続されていません", shadowOf(dialog).getTitle());
        assertNull(shadowOf(video(activity)).getVideoURIString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
