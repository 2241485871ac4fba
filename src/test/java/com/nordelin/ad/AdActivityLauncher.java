/*
 * Builds an AdActivity Intent from a properties file in the same shape the host app uses: the four
 * keys in EXTRAS become Intent extras and every other key goes into one HashMap under "arrayList".
 * It then prints each TextView in layout order and calls the first VideoView's prepared and
 * completion listeners by hand. It prints the dialog shown at the end, then blocks on AsyncTask's
 * serial executor. View lookup reuses AdActivityTest.views.
 */
package com.nordelin.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/**
 * AdActivity をホストアプリと同じように起動するランチャー(テストではない)
 * 広告ファイル(-Dad=PATH、既定は example/ad.properties)を読み、画面の文字列を表示し、
 * 端末のメディアプレーヤーの代わりに動画の準備完了と再生終了を伝える
 * 実行: mvn -q test -Dtest=AdActivityLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AdActivityLauncher {

    // Intent の extra になる項目(それ以外は "arrayList" の HashMap に入る)
    private static final List<String> EXTRAS = List.of("appId", "udid", "carrier", "bannerBeaconEndUrl");

    @Test
    public void launch() throws Exception {
        Properties ad = new Properties();
        // A missing file throws FileNotFoundException, so the run stops before any activity is
        // built.
        try (FileInputStream in = new FileInputStream(System.getProperty("ad", "example/ad.properties"))) {
            ad.load(in);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.nordelin.ad", AdActivity.class.getName());
        HashMap<String, String> fields = new HashMap<>();
        // Iteration order of stringPropertyNames is unspecified, but both targets are keyed, so
        // order does not matter.
        for (String key : ad.stringPropertyNames()) {
            if (EXTRAS.contains(key)) {
                intent.putExtra(key, ad.getProperty(key));
            } else {
                fields.put(key, ad.getProperty(key));
            }
        }
        intent.putExtra("arrayList", fields);
        // setup() drives the activity to resumed, so the view tree exists for the searches below.
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();

        for (TextView view : AdActivityTest.views(activity, TextView.class)) {
            System.out.println(view.getText());
        }
        ShadowVideoView video = shadowOf(AdActivityTest.views(activity, VideoView.class).get(0));
        System.out.println("video prepared: " + video.getVideoURIString());
        // The shadow never plays, so the listener is called directly with a null MediaPlayer.
        video.getOnPreparedListener().onPrepared(null);
        // Advances the main looper clock by one second so work the activity posts with a delay on
        // prepare, such as the start beacon, runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("video complete");
        video.getOnCompletionListener().onCompletion(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());

        // ビーコンが送られるまで待つ(AsyncTask は順に実行される)
        CountDownLatch sent = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        // The latch counts down only after every AsyncTask queued before it; the boolean from
        // await is ignored, so after 30 seconds the run ends even if they have not finished.
        sent.await(30, TimeUnit.SECONDS);
    }
}
