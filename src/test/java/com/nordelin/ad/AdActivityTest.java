package com.nordelin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    // 広告サーバーの代わり: アイコンを返し、それ以外のリクエスト(ビーコン)を記録する
    private static HttpServer server;
    private static String base;
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            if (exchange.getRequestURI().getPath().equals("/icon.png")) {
                body = png.toByteArray();
            } else {
                requests.add(exchange.getRequestURI().toString());
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        requests.clear();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // ホストアプリが AdActivity を起動するときの Intent
    private static Intent adIntent(boolean withIcon) throws Exception {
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

    private static <T extends View> List<T> views(AdActivity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<T>());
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
        VideoView video = views(activity, VideoView.class).get(0);
        assertEquals(base + "/movie.mp4", shadowOf(video).getVideoURIString());

        ImageView icon = views(activity, ImageView.class).get(1);
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(icon.getDrawable());
        assertEquals(4, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void opensWithoutIconWhenTheAdHasNone() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, adIntent(false)).setup().get();

        assertEquals(1, views(activity, ImageView.class).size());
        assertFalse(activity.isFinishing());
    }
}
