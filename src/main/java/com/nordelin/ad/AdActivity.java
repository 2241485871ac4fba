/*
 * Plays a video ad full screen and builds the ad's detail screen beneath it, all in code, from a
 * string map and identifiers passed in the launching Intent. onCreate wires the VideoView
 * listeners, the portrait/full-screen toggle and the landing buttons. A start beacon fires one
 * second after each playback begins. An end beacon fires when playback completes, or when the user
 * leaves early by the back key, the back button or a leave hint. Each landing action builds one
 * click URL from the map and opens it with ACTION_VIEW before finishing. The flags isFull,
 * didMovieEnd and userleave, plus the static tapTime, carry state between handlers, while two
 * AsyncTask subclasses load images and send fire-and-forget GET beacons.
 */
package com.nordelin.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 動画広告を再生し、広告の詳細を表示する Activity
 */
public class AdActivity extends Activity {

    /**
     * The activity itself, kept so anonymous listeners can pass a Context where `this` would be
     * the listener.
     */
    private Context me;
    /**
     * Seconds of playback reported as the pt parameter of the end beacon; beaconEnd rounds it to a
     * whole number before storing.
     */
    private float viewableTime;
    private FrameLayout frameLayout;
    /**
     * Right and bottom edges of the video saved when a tap enters full screen, reapplied when
     * leaving it.
     */
    private float videoWidth;
    private float videoHeight;
    private android.widget.VideoView videoView;
    private LinearLayout mainLayout;
    private ImageView imageView;
    /**
     * Ad fields from the Intent. Some values (title, buttonText, endUrl, iconUrl, clientname,
     * description) are URL-decoded before use; the rest are inserted as they arrive.
     */
    private HashMap<String, String> hashmap;
    private String appId;
    private String udid;
    private String carrier;
    /**
     * Complete URL that beaconEnd sends unchanged once userleave is set.
     */
    private String bannerBeaconEndUrl;
    private String title;
    private String buttonText;
    /**
     * True while the video is in landscape full screen; the video tap handler and the back key
     * read it to choose between entering and leaving.
     */
    private boolean isFull = false;
    /**
     * Set only by the completion listener and never cleared, so after the first full playback the
     * replay button works and early-exit end beacons stop.
     */
    private boolean didMovieEnd = false;
    /**
     * Serves two roles: the minimum gap between orientation toggles, and the delay before the
     * start beacon is sent.
     */
    private static final long TAP_DELAY = 1000L;
    /**
     * Static, so it is shared by every instance of this activity; it starts at 0, so the first tap
     * always passes the debounce check.
     */
    private static long tapTime;
    private ImageView loadButtonView;
    private ProgressBar progressbar;
    private final Handler handler = new Handler();
    /**
     * Set by onUserLeaveHint; it switches beaconEnd to sending bannerBeaconEndUrl instead of
     * building the end URL.
     */
    private boolean userleave = false;
    private RelativeLayout rlForVideo;
    /**
     * Posted through handler, so beaconStart runs on the main thread; beaconStart only builds a
     * URL and hands it to a background task.
     */
    private final Runnable beaconStartTask = new Runnable() {
        public void run() {
            beaconStart();
        }
    };

    /**
     * Builds the full UI: a frame holding the video, spinner and replay button, then a scrolling
     * detail area. Playback starts only once the VideoView reports it is prepared.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Captured for the inner listeners, which need the activity as a Context for dialogs and
        // connectivity checks.
        me = this;

        Intent intent = getIntent();
        appId = intent.getStringExtra("appId");
        udid = intent.getStringExtra("udid");
        carrier = intent.getStringExtra("carrier");
        bannerBeaconEndUrl = intent.getStringExtra("bannerBeaconEndUrl");

        // Every later lookup reads this map, so a missing extra makes the first get below throw a
        // NullPointerException.
        hashmap = (HashMap<String, String>) intent.getSerializableExtra("arrayList");

        // API RESULT
        try {
            // Both steps share one try, so a failure while decoding the title also skips encoding
            // the carrier.
            title = URLDecoder.decode(hashmap.get("title"), "utf-8").toString();
            // The carrier is percent-encoded once here, so it can be dropped straight into every
            // beacon and click query string.
            carrier = URLEncoder.encode(carrier, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            // buttonText serves as the label of both landing buttons and as the message of the
            // completion dialog.
            buttonText = URLDecoder.decode(hashmap.get("buttonText"), "utf-8").toString();
        } catch (UnsupportedEncodingException e) {
        }

        // MainLayout（メイン、フレーム）
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
        setContentView(mainLayout);

        // VideoView(video)
        rlForVideo = new RelativeLayout(this);
        // The video sits alone in this RelativeLayout, so the full-screen rules can align it to
        // all four parent edges.
        rlForVideo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        videoView = new android.widget.VideoView(this);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // With no connection, completion does nothing: no flag, no replay button, no
                // beacon, no dialog.
                if (isNetworkConnected(me)) {
                    // This must be set before any tap on the replay button can restart playback,
                    // because that handler checks it.
                    didMovieEnd = true;
                    loadButtonView.setVisibility(View.VISIBLE);
                    // false makes cf=1 in the end beacon, marking a playback that ran to its end.
                    beaconEnd(false);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(buttonText);
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String endurl = null;
                            try {
                                // Only endUrl is decoded; clickPath and the IDs are inserted raw.
                                endurl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                            }

                            // The click URL is endUrl, then clickPath, then a query; for example
                            // endUrl "E/" with clickPath "c" gives
                            // "E/c?t=…&s=appId&ty=udid&…&cr=carrier&rd=true".
                            String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", endurl, hashmap.get("clickPath"), hashmap.get("transactionId"), appId, udid,
                                    hashmap.get("campaignId"), hashmap.get("fullId"), "Android", Build.VERSION.RELEASE, carrier);
                            Uri uri = Uri.parse(url);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                            // The ACTION_VIEW intent opens the landing page, then the activity
                            // closes.
                            finish();
                        }
                    });
                    // 2.キャンセルボタンを追加
                    alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog; the replay button shown above stays
                        // available.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // 4.アラートダイアログを表示
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The spinner is hidden before start, so it disappears even if start throws.
                progressbar.setVisibility(View.INVISIBLE);
                try {
                    videoView.start();
                    // Each playback, including a replay, posts a fresh start beacon one second
                    // after starting.
                    handler.postDelayed(beaconStartTask, TAP_DELAY);
                } catch (Exception e) {
                    // The replay button is shown here too, though its handler does nothing until
                    // didMovieEnd is true.
                    loadButtonView.setVisibility(View.VISIBLE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
                    alertDialogBuilder.setTitle("再生出来ませんでした");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    // 4.アラートダイアログを表示
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true tells VideoView the error is handled, so its own default error dialog
            // is not shown.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadButtonView.setVisibility(View.VISIBLE);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
                // This title is shown for any playback error, whatever its cause.
                alertDialogBuilder.setTitle("インターネットに接続されていません");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                // 4.アラートダイアログを表示
                alertDialogBuilder.setCancelable(true);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });

        // ビデオエリアをタッチすると、全画面表示に切り替わる
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // For example, with a last toggle at 5000 ms and a touch-up at 5600 ms,
                        // 600 < 1000, so the tap is ignored and returns false.
                        final long time = System.currentTimeMillis();
                        if ((time - tapTime) < TAP_DELAY)
                            return false;

                        if (!isFull) {
                            // 全画面に切り替え
                            isFull = true;
                            // All four parent-edge rules stretch the video over the whole
                            // RelativeLayout.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            videoView.setLayoutParams(lp);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                            // getRight and getBottom still hold the bounds from the last layout
                            // pass, the portrait size, because the new params above apply only on
                            // the next pass.
                            videoWidth = videoView.getRight();
                            videoHeight = videoView.getBottom();
                            AdActivity.this.getWindow()
                                    .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            // tapTime is updated only when a toggle actually happens, so ignored
                            // taps do not extend the debounce window.
                            AdActivity.tapTime = time;
                        } else {
                            // ポートレートに切り替え
                            isFull = false;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            lp.addRule(RelativeLayout.ALIGN_BASELINE);
                            lp.addRule(RelativeLayout.ALIGN_BOTTOM);
                            lp.addRule(RelativeLayout.ALIGN_LEFT);
                            lp.addRule(RelativeLayout.ALIGN_RIGHT);

                            // layout() applies the saved portrait bounds at once; setLayoutParams
                            // then sets width to fill and height to wrap for later passes.
                            videoView.layout(videoView.getLeft(), videoView.getTop(), (int) videoWidth, (int) videoHeight);
                            videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            AdActivity.tapTime = time;
                        }
                        break;
                }
                // Every action is consumed; consuming ACTION_DOWN is what lets the later ACTION_UP
                // reach this listener, and it keeps the view's own touch handling from running.
                return true;
            }
        });

        // Without a connection no URI is set, so the video never prepares and the spinner stays
        // until the dialog's OK closes the activity.
        if (isNetworkConnected(this)) {
            // The movie URL is used as stored, without URL-decoding.
            videoView.setVideoURI(Uri.parse(hashmap.get("fullMovieUrl")));
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
            // 2.ok ボタンを追加
            alertDialogBuilder.setTitle("インターネットに接続されていません");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // 4.アラートダイアログを表示
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        videoView.setLayoutParams(params);
        rlForVideo.addView(videoView);
        frameLayout = new FrameLayout(this);

        // The FrameLayout stacks its children in the order added (video, spinner, replay button),
        // so later children draw on top.
        frameLayout.addView(rlForVideo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // The spinner is indeterminate: it shows no progress, only that loading is under way.
        progressbar.setIndeterminate(true);
        LinearLayout.LayoutParams pbLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pbLayoutParam.gravity = Gravity.CENTER;
        frameLayout.addView(progressbar, pbLayoutParam);
        loadButtonView = new ImageView(this);
        // The replay image downloads in the background and appears in the view when the task ends;
        // the view stays invisible until playback completes or fails.
        GetImageData getLoadimgData = new GetImageData(loadButtonView, this);
        getLoadimgData
                .execute("http://assets.example/playbutton.png");
        loadButtonView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Before the first completion, taps on this button are consumed but ignored.
                if (event.getAction() == MotionEvent.ACTION_UP && didMovieEnd) {
                    loadButtonView.setVisibility(View.INVISIBLE);
                    videoView.start();
                    // Restarting posts another start beacon, matching the one sent by onPrepared.
                    handler.postDelayed(beaconStartTask, TAP_DELAY);
                }
                return true;
            }
        });
        loadButtonView.setVisibility(View.INVISIBLE);

        frameLayout.addView(loadButtonView);

        mainLayout.addView(frameLayout);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout containerLayout = new LinearLayout(this);
        containerLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams layoutParams;

        // MiddleLayout（アイコンバナーが入る、backgroundcolorを付ける変数）
        LinearLayout middleLayout = new LinearLayout(this);
        middleLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        middleLayout.setPadding(10, 10, 10, 10);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(15, 20, 15, 0);
        middleLayout.setLayoutParams(layoutParams);
        GradientDrawable layoutShape1 = new GradientDrawable();
        // The 2-pixel grey stroke with a white fill draws a bordered card behind the icon and
        // title row.
        layoutShape1.setStroke(2, Color.parseColor("#cccccc"));
        layoutShape1.setColor(Color.WHITE);
        middleLayout.setBackgroundDrawable(layoutShape1);

        // ImageView image
        // 指定されたdp値をpixel値に変換する(dp is 60);
        if (hashmap.get("iconUrl") != null) {
            // The icon view is added only when the map has an iconUrl; otherwise the title block
            // takes the whole row.
            imageView = new ImageView(this);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowmanager.getDefaultDisplay().getMetrics(metrics);
            // dp to pixels, rounded: at density 2.0, 60 * 2.0 + 0.5 = 120.5, truncated to 120 px.
            int iconsize = (int) (60 * metrics.density + 0.5f);
            middleLayout.addView(imageView, new LinearLayout.LayoutParams(iconsize, iconsize));
            GetImageData getImageData = new GetImageData(imageView, this);
            String url = null;
            try {
                url = URLDecoder.decode(hashmap.get("iconUrl"), "utf-8").toString();
            } catch (UnsupportedEncodingException e) {
            }
            // If the download throws, the background task returns null and the view is left
            // without an image.
            getImageData.execute(url);
        }

        // TitleWithAutherLayout(タイトルなど横並びに入る)
        LinearLayout titleWithAutherLayout = new LinearLayout(this);
        titleWithAutherLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        titleWithAutherLayout.setPadding(10, 0, 0, 0);
        titleWithAutherLayout.setLayoutParams(layoutParams);
        titleWithAutherLayout.setBackgroundColor(Color.WHITE);

        // TitleView（タイトルが入るテキスト変数）
        TextView titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);//テキストサイズを指定
        titleView.setTypeface(null, Typeface.BOLD);
        // title is the decoded value from onCreate's first try block.
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleWithAutherLayout.addView(titleView);

        // autherView（広告主名が入る）
        TextView autherView = new TextView(this);
        try {
            // clientname is shown as a grey second line under the title.
            autherView.setText(URLDecoder.decode(hashmap.get("clientname"), "utf-8").toString());
        } catch (UnsupportedEncodingException e) {
        }
        autherView.setTextColor(Color.GRAY);
        titleWithAutherLayout.addView(autherView);
        // Weight 1 lets the title block take all the width the icon leaves.
        middleLayout.addView(titleWithAutherLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Button Top（ランディングに飛ばす）
        Button landingButton = new Button(this);
        landingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);//テキストサイズを指定
        landingButton.setTextColor(Color.parseColor("#007aff"));
        GradientDrawable buttonShape1 = new GradientDrawable();
        buttonShape1.setStroke(2, Color.parseColor("#007aff"));
        buttonShape1.setCornerRadius(8.0f);
        buttonShape1.setColor(Color.WHITE);
        landingButton.setBackgroundDrawable(buttonShape1);
        try {
            landingButton.setText(URLDecoder.decode(hashmap.get("buttonText"), "utf-8").toString());
        } catch (UnsupportedEncodingException e) {
        }
        // This handler opens the same click URL as the completion dialog, but sends no end beacon
        // before finishing.
        landingButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        String endurl = null;
                        try {
                            endurl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                        }

                        String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", endurl, hashmap.get("clickPath"), hashmap.get("transactionId"), appId, udid,
                                hashmap.get("campaignId"), hashmap.get("fullId"), "Android", Build.VERSION.RELEASE, carrier);
                        Uri uri = Uri.parse(url);

                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        finish();
                        break;
                }
                return true;
            }
        });
        LinearLayout.LayoutParams landingparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The landing button sits at the bottom-right of the title block.
        landingparam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        titleWithAutherLayout.addView(landingButton, landingparam);
        middleLayout.setGravity(Gravity.CENTER);

        // ButtonLayout（ボタンを横並びで入れる）
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        android.widget.LinearLayout.LayoutParams layoutParamsButton;
        // Weight 0 keeps this row at its content height inside the vertical container.
        layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        buttonLayout.setLayoutParams(layoutParamsButton);

        // Button Back（1つ前の画面に戻る）
        Button backButton = new Button(this);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);//テキストサイズを指定

        backButton.setTypeface(null, Typeface.BOLD);
        backButton.setTextColor(Color.parseColor("#007aff"));
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setText("< アプリに戻る");
        backButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // An end beacon with cf=0 goes out only if the video has not finished;
                        // after a completion, leaving this way sends nothing.
                        if (!didMovieEnd) {
                            beaconEnd(true);
                        }
                        finish();
                        break;
                }
                return true;
            }
        });

        // The back and full-screen buttons each get weight 1, so they split the row equally.
        buttonLayout.addView(backButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Button Full（全画面表示に切り替え）
        Button fullViewButton = new Button(this);
        fullViewButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);//テキストサイズを指定
        fullViewButton.setTypeface(null, Typeface.BOLD);
        fullViewButton.setTextColor(Color.parseColor("#007aff"));
        fullViewButton.setBackgroundColor(Color.TRANSPARENT);
        fullViewButton.setText("全画面表示");
        fullViewButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                isFull = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        isFull = true;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        videoView.setLayoutParams(lp);
                        // Full screen here sets the same params, orientation and window flag as
                        // the video tap, but leaves tapTime and the saved bounds unchanged.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        AdActivity.this.getWindow()
                                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        break;
                }
                return true;
            }
        });
        buttonLayout.addView(fullViewButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));


        // BottomLayout（Discription、ボタンが入る）
        LinearLayout bottomLayout = new LinearLayout(this);
        bottomLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        bottomLayout.setPadding(10, 10, 10, 10);
        // A new object is assigned here, so the params already given to middleLayout keep their
        // own margins.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        layoutParams.setMargins(15, 0, 15, 0);
        bottomLayout.setLayoutParams(layoutParams);
        bottomLayout.setBackgroundColor(Color.WHITE);
        GradientDrawable layoutShape2 = new GradientDrawable();
        layoutShape2.setStroke(2, Color.parseColor("#cccccc"));
        layoutShape2.setColor(Color.WHITE);
        // This drawable replaces the plain white color set two lines above, adding the grey
        // border.
        bottomLayout.setBackgroundDrawable(layoutShape2);

        // Discription（説明文が入ってくる）
        TextView descriptionView = new TextView(this);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);//テキストサイズを指定
        try {
            // The description is URL-decoded and shown in 20dp text.
            descriptionView.setText(URLDecoder.decode(hashmap.get("description"), "utf-8").toString());
        } catch (UnsupportedEncodingException e) {
        }
        descriptionView.setTextColor(Color.BLACK);
        bottomLayout.addView(descriptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button landingBottomButton = new Button(this);
        landingBottomButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);//テキストサイズを指定
        landingBottomButton.setTextColor(Color.parseColor("#007aff"));
        GradientDrawable buttonShape2 = new GradientDrawable();
        buttonShape2.setStroke(2, Color.parseColor("#007aff"));
        buttonShape2.setCornerRadius(8.0f);
        buttonShape2.setColor(Color.WHITE);
        landingBottomButton.setBackgroundDrawable(buttonShape2);
        try {
            landingBottomButton.setText(URLDecoder.decode(hashmap.get("buttonText"), "utf-8").toString());
        } catch (UnsupportedEncodingException e) {
        }

        // This handler has the same click behaviour as the top landing button: it builds the URL,
        // opens it and finishes.
        landingBottomButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        String endurl = null;
                        try {
                            endurl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                        }
                        String url = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&rd=true", endurl, hashmap.get("clickPath"), hashmap.get("transactionId"), appId, udid,
                                hashmap.get("campaignId"), hashmap.get("fullId"), "Android", Build.VERSION.RELEASE, carrier);
                        Uri uri = Uri.parse(url);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        finish();
                        break;
                }
                return true;
            }
        });


        LinearLayout.LayoutParams layoutParamsButton2;
        layoutParamsButton2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 40-pixel top margin separates the bottom button from the description text.
        layoutParamsButton2.setMargins(0, 40, 0, 0);
        landingBottomButton.setLayoutParams(layoutParamsButton2);
        bottomLayout.addView(landingBottomButton);


        // Ads by NordeLin
        TextView copy = new TextView(this);
        copy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);//テキストサイズを指定
        copy.setTextColor(Color.GRAY);
        copy.setText("Ads by NordeLin");
        copy.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams copyparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        copyparam.setMargins(0, 0, 0, 20);

        //Layoutを階層に渡って追加
        containerLayout.addView(middleLayout);
        containerLayout.addView(buttonLayout);
        containerLayout.addView(bottomLayout);
        containerLayout.addView(copy, copyparam);
        scrollView.addView(containerLayout);
        // The ScrollView sits under the video frame in the vertical mainLayout, so only the detail
        // area scrolls.
        mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then gives null;
     * it is static so background tasks can call it with a Context.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }


    /**
     * Sends the start beacon: endUrl plus startPath and the shared query, with no rd flag.
     */
    private void beaconStart() {
        // 広告再生開始通信
        String endurl = null;
        try {
            endurl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        String uri = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s", endurl, hashmap.get("startPath"), hashmap.get("transactionId"), appId, udid, hashmap.get("campaignId"),
                hashmap.get("fullId"), "Android", Build.VERSION.RELEASE, carrier);
        BeaconHttpTask beaconHttpTask = new BeaconHttpTask();
        // Only the URL argument is read by the task.
        beaconHttpTask.execute(uri, "start");
    }


    /**
     * isExit picks cf: true gives 0 (left early), false gives 1 (watched to the end).
     */
    private void beaconEnd(boolean isExit) {
        // 広告再生終了通信
        String endurl = null;
        int cf = 1;
        if (isExit)
            cf = 0;
        // Once the user has left, the prebuilt banner URL is sent instead of the detailed end URL.
        if (userleave) {
            BeaconHttpTask beaconHttpTask = new BeaconHttpTask();
            beaconHttpTask.execute(bannerBeaconEndUrl, "end");
        } else {
            // Example: at position 12345 ms, 12345/1000 = 12 and 12345/100%10 = 3, so the text
            // "12.3" parses to 12.3 and rounds to 12, stored as 12.0; each getCurrentPosition call
            // reads the position separately.
            viewableTime = Math
                    .round(Float.parseFloat(videoView.getCurrentPosition() / 1000
                            + "." + videoView.getCurrentPosition() / 100 % 10));
            try {
                endurl = URLDecoder.decode(hashmap.get("endUrl"), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
            }

            // The end URL adds cf and pt to the shared query; for example cf=0 and viewableTime 12
            // give "...&cf=0&pt=12.0".
            String uri = String.format("%s%s?t=%s&s=%s&ty=%s&c=%s&a=%s&dt=%s&dv=%s&cr=%s&cf=%d&pt=%.1f",
                    endurl, hashmap.get("endPath"),
                    hashmap.get("transactionId"), appId, udid,
                    hashmap.get("campaignId"), hashmap.get("fullId"),
                    "Android", Build.VERSION.RELEASE, carrier, cf,
                    viewableTime);

            BeaconHttpTask beaconHttpTask = new BeaconHttpTask();
            beaconHttpTask.execute(uri, "end");
        }
    }

    // 画面回転時に呼ばれる
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing is added beyond the framework behaviour.
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onUserLeaveHint() {
        // When the video has not finished, this first call sends the detailed end beacon, since
        // userleave is still false.
        if (!didMovieEnd) {
            beaconEnd(true);
        }
        userleave = true;
        // With userleave now true, this call sends bannerBeaconEndUrl; so leaving before the end
        // sends two beacons, and leaving after it sends one.
        beaconEnd(true);
        finish();
    }

    public void finish() {
        // Delegates to Activity.finish; the dialogs and buttons above all call this override.
        super.finish();
    }

    /*
     * 戻るキーが押された場合のイベントを監視する
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back in full screen only restores portrait, reapplying the bounds saved when full screen
        // began.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFull) {
            isFull = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            lp.addRule(RelativeLayout.ALIGN_BASELINE);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            lp.addRule(RelativeLayout.ALIGN_LEFT);

            videoView.layout(videoView.getLeft(), videoView.getTop(), (int) videoWidth, (int) videoHeight);

            videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            // Returning before super.onKeyDown keeps the activity open, so this back press only
            // leaves full screen.
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!didMovieEnd) {
                // An early exit reports cf=0 with the current position.
                beaconEnd(true);
            }
            super.finish();
            // Passing 0 for both animations closes the activity without a transition.
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }


    // 画像を表示するイベント
    class GetImageData extends AsyncTask<String, Void, Bitmap> {
        /**
         * Downloads one image URL in the background and sets the resulting bitmap on the given
         * view on the main thread.
         */
        private ImageView _imageView = null;
        private Context context = null;

        public GetImageData(ImageView imageView, Context context) {
            this._imageView = imageView;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Tasks built with the same context lock on it, so such downloads run one at a time.
            synchronized (this.context) {//同期：一個のオブジェクトに複数のスレッドが同時にアクセスしないようにする
                Bitmap image = null;
                URL imageUrl = null;
                InputStream imageIs = null;

                try {
                    imageUrl = new URL(params[0]);
                    imageIs = imageUrl.openStream();
                    image = BitmapFactory.decodeStream(imageIs);
                } catch (Exception ex) {
                    // Any failure, including a bad URL or a failed read, yields null.
                    image = null;
                }

                return image;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view with no image.
            this._imageView.setImageBitmap(result);
        }
    }

    // 通信
    private class BeaconHttpTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // With no connection the request is skipped entirely, so that beacon is lost.
            if (isNetworkConnected(me)) {
                HttpClient httpclient = new DefaultHttpClient();
                // Both the read timeout and the connect timeout are 10 seconds.
                HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);//10秒
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);//10秒
                try {
                    HttpGet httpget = new HttpGet(params[0]);
                    HttpResponse response = httpclient.execute(httpget);
                    // The status code is read but never acted on.
                    response.getStatusLine().getStatusCode();
                } catch (IOException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
