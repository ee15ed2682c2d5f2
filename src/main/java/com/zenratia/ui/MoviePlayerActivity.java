/*
 * Plays one video URL full screen, with a toolbar for back, restart, play/pause and opening the
 * source page in a browser. The page URL, video URL and title arrive as extras from createIntent
 * and survive recreation through the saved instance state. Playback is wired up in onResume after
 * a short delay, loops on completion, and turns MediaPlayer errors into a dialog that finishes the
 * activity. The seek bar uses a 0 to 10000 scale, which both the drag handler and
 * UpdateTimeRunnable share. That runnable polls the VideoView through mHandler and re-posts itself
 * until removeUpdateTimeTask cancels it or a view is missing.
 */
package com.zenratia.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;
import com.zenratia.util.TPUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

public class MoviePlayerActivity extends AppCompatActivity {

    /**
     * Request code recognised in onActivityResult, where a match is only logged.
     */
    public static final int SHOW_EXTERNAL_BROWSER = 3;

    /**
     * Delay between UpdateTimeRunnable passes; each pass posts the next one with this value.
     */
    public static final long SEEK_BAR_UPDATE_INTERVAL_MSEC = 20L;    // 1/50秒

    public final Handler mHandler = new Handler();
    public String mLocation = "";          // 対象となる url
    public String mMovieUrl = "";          // 対象となる動画 url
    public String mOriginalTitle = null;   // 元々のタイトル

    /**
     * Starts true so the play icon shows until playback begins; updatePlayButtonState reads it to
     * pick the icon.
     */
    public boolean mPaused = true;
    /**
     * True from the call to start until onPrepared fires; otherwise only read for the log line in
     * myGoBack.
     */
    public boolean mLoading = false;

    /**
     * Null when no polling loop has been set up; updateSeekBar creates it on demand and
     * removeUpdateTimeTask clears it.
     */
    public UpdateTimeRunnable mUpdateTimeTask;

    /**
     * The three extra keys must match those read in onCreate and written in onSaveInstanceState.
     */
    public static Intent createIntent(Context context, String url, String movieUrl, String originalTitle) {
        Intent intent = new Intent(context, MoviePlayerActivity.class);
        intent.putExtra("LOCATION", url);
        intent.putExtra("MOVIE_URL", movieUrl);
        intent.putExtra("TITLE", originalTitle);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.logDetail("MoviePlayerActivity#onActivityResult");
        switch (requestCode) {
        case SHOW_EXTERNAL_BROWSER:
            MyLog.logDetail("外部ブラウザから復帰");
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // pre
        TPUtil.myInitApplicationConfigForAllView(this);
        // The theme is applied before super.onCreate and setContentView, since on Android a theme
        // set after the layout is inflated does not restyle it.
        TPUtil.mySetThemeWithoutToolbar(this);

        super.onCreate(savedInstanceState);
        MyLog.logTrace("MoviePlayerActivity#onCreate[" + android.os.Process.myPid() + "]");
        TPUtil.dumpMemoryUsageLog("xgc");

        // レイアウトセット
        setContentView(R.layout.activity_movie_player);

        setupToolbar();

        // The title is cleared first, so missing extras leave an empty title instead of the
        // activity label.
        setTitle("");

        final Bundle extras = getIntent().getExtras();
        // getString returns null for an absent key, so mLocation and mMovieUrl can become null
        // here even though their fields start as empty strings.
        mLocation = "";
        if (extras != null) {

            mLocation = extras.getString("LOCATION");
            MyLog.logDetail("url[" + mLocation + "]");

            mMovieUrl = extras.getString("MOVIE_URL");
            MyLog.logDetail("movie url[" + mMovieUrl + "]");

            mOriginalTitle = extras.getString("TITLE");
            MyLog.logDetail("original title: " + mOriginalTitle);
            setTitle(mOriginalTitle);
        }
    }

    private void setupToolbar() {
        // タイトルバー作成
        ImageButton backButton = (ImageButton) findViewById(R.id.back_image_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myGoBack();
            }
        });
        backButton.setContentDescription(getString(R.string.browser_back_button));     // 戻る
        backButton.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.BACK));

        ImageButton retreatButton = (ImageButton) findViewById(R.id.backward_button);
        retreatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart always seeks to 0 and plays, whether the video was playing, paused or
                // finished.
                VideoView videoView = (VideoView) findViewById(R.id.video_view);
                videoView.seekTo(0);
                videoView.start();
                mPaused = false;
                updatePlayButtonState();
            }
        });
        retreatButton.setContentDescription("backward");
        retreatButton.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.TO_START));

        ImageButton playButton = (ImageButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VideoView videoView = (VideoView) findViewById(R.id.video_view);

                // Three cases. If nothing is playing, start; if it is playing and not marked
                // paused, pause; otherwise resume. For example, a tap while playing pauses and
                // sets mPaused. The next tap finds isPlaying false, so the first branch starts
                // playback again and clears mPaused.
                if (!videoView.isPlaying()) {
                    videoView.start();
                    mPaused = false;
                } else if (!mPaused) {
                    videoView.pause();
                    mPaused = true;
                } else {
                    videoView.resume();
                    mPaused = false;
                }

                updatePlayButtonState();
            }
        });
        // With mPaused still true here, the button first shows the play icon.
        updatePlayButtonState();

        // 外部ブラウザ起動（「進む」ボタン）
        ImageButton nextButton = (ImageButton) findViewById(R.id.open_browser_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doShareByBrowserForToolbar();
            }
        });
        nextButton.setContentDescription(getString(R.string.browser_open_browser_button));     // 進む
        nextButton.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.FORWARD));
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.logTrace("MoviePlayerActivity.onResume");

        // ポスト遅延実行
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInitialDataFromIntent();
            }
        }, 10L);
    }

    private void loadInitialDataFromIntent() {
        MyLog.logTrace("load from intent(in): [" + mLocation + "], [" + mMovieUrl + "]");

        // video_view にURLをセットして再生
        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(mMovieUrl));
        // On completion the video seeks to 0 and plays again, so playback loops until the user
        // leaves.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // 最初に戻してリプレイ
                videoView.seekTo(0);
                videoView.start();
                mPaused = false;
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Exactly one of the two builders is created, chosen by
                // MyAlertDialog.useFrameworkDialog, and each later step checks dialogOld to pick
                // the same one.
                AlertDialog.Builder dialogNew = null;
                android.app.AlertDialog.Builder dialogOld = null;
                if (MyAlertDialog.useFrameworkDialog) {
                    dialogOld = new android.app.AlertDialog.Builder(MoviePlayerActivity.this);
                } else {
                    dialogNew = new AlertDialog.Builder(MoviePlayerActivity.this);
                }

                ///////////////////////////////////////////////////////////////
                // what
                //  100=MEDIA_ERROR_SERVER_DIED
                //  1=MEDIA_ERROR_UNKNOWN
                String whatText = "";
                switch (what) {
                case 100:
                    whatText = "MEDIA_ERROR_SERVER_DIED";
                    break;
                case 1:
                    whatText = "MEDIA_ERROR_UNKNOWN";
                    break;
                default:
                    // Codes not listed above are shown as their plain decimal value.
                    whatText = "" + what;
                    break;
                }

                ///////////////////////////////////////////////////////////////
                // extra
                //  -1007=MEDIA_ERROR_MALFORMED
                //  -1004=MEDIA_ERROR_IO
                //  -1010=MEDIA_ERROR_UNSUPPORTED
                //  -110=MEDIA_ERROR_TIMED_OUT
                //  -2147483648=MEDIA_ERROR_SYSTEM
                String extraText = "";
                switch (extra) {
                case -1007:
                    extraText = "MEDIA_ERROR_MALFORMED";
                    break;
                case -1004:
                    extraText = "MEDIA_ERROR_IO";
                    break;
                case -1010:
                    extraText = "MEDIA_ERROR_UNSUPPORTED";
                    break;
                case -110:
                    extraText = "MEDIA_ERROR_TIMED_OUT";
                    break;
                case Integer.MIN_VALUE:
                    extraText = "MEDIA_ERROR_SYSTEM";
                    break;
                default:
                    extraText = "" + extra;
                    break;
                }

                // For example, what 1 and extra -1004 give reason[MEDIA_ERROR_UNKNOWN] and
                // extra[MEDIA_ERROR_IO] under the video URL.
                final String message = "Video player error: \nurl[" + mMovieUrl + "]\nreason[" + whatText + "]\nextra[" + extraText + "]";

                if (dialogOld != null) {
                    dialogOld.setMessage(message);
                } else {
                    dialogNew.setMessage(message);
                }

                // OK finishes the player; the dialog is left cancelable, so back only dismisses
                // it.
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

                if (dialogOld != null) {
                    dialogOld.setPositiveButton(R.string.common_ok, onClickListener);
                } else {
                    dialogNew.setPositiveButton(R.string.common_ok, onClickListener);
                }

                if (dialogOld != null) {
                    dialogOld.show();
                } else {
                    dialogNew.create().show();
                }

                // Returning true marks the error as handled, so the OnCompletionListener set above
                // is not called.
                return true;
            }
        });

        // start is called before the video is prepared; VideoView records the request and begins
        // playing once preparation finishes.
        videoView.requestFocus();
        videoView.start();
        mPaused = false;

        // mLoading is raised before the prepared listener is set, and onPrepared lowers it and
        // hides the loading bar if the layout has one.
        mLoading = true;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                mLoading = false;
            }
        });

        // シークバー
        final SeekBar seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        // Polling stops while the thumb is dragged, so the timer does not pull it back. On release
        // the video seeks to the chosen point and polling restarts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                removeUpdateTimeTask();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final VideoView videoView = (VideoView) findViewById(R.id.video_view);
                removeUpdateTimeTask();

                final int totalTime = videoView.getDuration();

                // For example, progress 2500 out of 10000 on an 80000 ms video gives
                // seekTo(20000).
                videoView.seekTo((int) (seekBar.getProgress() / 10000.0 * totalTime));

                updateSeekBar();
            }
        });
        seekBar.setProgress(0);
        // A maximum of 10000 lets the bar resolve one ten-thousandth of the duration;
        // UpdateTimeRunnable writes progress on the same scale.
        seekBar.setMax(10000);
        updateSeekBar();

        updatePlayButtonState();
    }

    /**
     * Posting the runnable once is enough to start an endless loop, because each run re-posts
     * itself. Reusing the existing instance avoids creating a second runnable while
     * mUpdateTimeTask is set.
     */
    private void updateSeekBar() {
        if (mUpdateTimeTask == null) {
            mUpdateTimeTask = new UpdateTimeRunnable(this);
        }

        mHandler.postDelayed(mUpdateTimeTask, SEEK_BAR_UPDATE_INTERVAL_MSEC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.logTrace("MoviePlayerActivity: onSaveInstanceState");

        outState.putString("LOCATION", mLocation);
        outState.putString("MOVIE_URL", mMovieUrl);
        outState.putString("TITLE", mOriginalTitle);
    }

    /**
     * Saved values replace the fields only when non-null. This runs before onResume, so the
     * delayed load there uses the restored URLs.
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        long startTime = System.currentTimeMillis();
        MyLog.logTrace("MoviePlayerActivity: onRestoreInstanceState");

        String location = inState.getString("LOCATION");
        if (location != null) {
            mLocation = location;
        }

        location = inState.getString("MOVIE_URL");
        if (location != null) {
            mMovieUrl = location;
        }

        location = inState.getString("TITLE");
        if (location != null) {
            mOriginalTitle = location;
        }

        MyLog.logElapsed("onRestoreInstanceState done [{elapsed}ms]", startTime);
    }

    // 「戻る」ボタン処理
    private void myGoBack() {
        MyLog.d("goBack, loading[" + mLoading + "]");

        setResult(RESULT_OK);

        finish();
    }

    // 外部ブラウザ共有ボタン処理
    public void doShareByBrowserForToolbar() {
        // 確認ダイアログ表示
        android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(this);
        dlg.setTitle(R.string.browser_share_by_browser_confirm_dialog_title);
        dlg.setMessage(R.string.browser_share_by_browser_confirm_dialog_message);
        dlg.setPositiveButton(R.string.browser_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doShareByExternalBrowser();
            }
        });
        dlg.setNegativeButton(R.string.browser_dialog_no, null);
        dlg.create().show();
    }

    private void doShareByExternalBrowser() {
        try {
            // mLocation is null when the LOCATION extra was absent, and then nothing opens.
            // Failures to start a browser, such as no app handling the URI, are only logged.
            if (mLocation != null) {
                final Uri uri = Uri.parse(mLocation);
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the pending pass on destroy stops the runnable from re-posting itself after
        // the activity is gone.
        removeUpdateTimeTask();
    }

    private void removeUpdateTimeTask() {
        MyLog.d("remove callbacks");

        // Clearing the field makes the next updateSeekBar build a fresh runnable.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimeTask = null;
    }

    /**
     * Shows the play icon when paused and the pause icon while playing, and sets the matching
     * content description.
     */
    private void updatePlayButtonState() {
        final ImageButton playButton = (ImageButton) findViewById(R.id.play_button);
        final EntypoIcon iconType;
        if (mPaused) {
            playButton.setContentDescription("play");
            iconType = EntypoIcon.PLAY;
        } else {
            playButton.setContentDescription("stop");
            iconType = EntypoIcon.PAUS;
        }
        playButton.setImageDrawable(IconUtil.createIconDrawable(this, iconType));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public static class UpdateTimeRunnable implements Runnable {
        /**
         * A weak reference lets a pending post run without keeping a destroyed activity reachable.
         */
        public final WeakReference<MoviePlayerActivity> mMoviePlayerActivityRef;

        public UpdateTimeRunnable(MoviePlayerActivity activity) {
            mMoviePlayerActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final MoviePlayerActivity activity = mMoviePlayerActivityRef.get();
            // Returning without re-posting ends the loop once the activity has been collected.
            if (activity == null) {
                MyLog.w("activity is null");
                return;
            }

            final VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
            if (videoView == null) {
                return;
            }

            final long totalTime = videoView.getDuration();
            final long time = videoView.getCurrentPosition();

            // VideoView reports a duration of -1 before the video is prepared; such passes update
            // nothing but still re-post, so polling continues until the duration is known.
            final boolean okToUpdate = (totalTime >= 0);
            if (okToUpdate) {
                // シークバー移動
                final int seek = (int) ((1.0 * time) / totalTime * 10000.0);
                final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.video_seek_bar);
                // Each early return here also skips the re-post below, so a missing view stops the
                // loop for good.
                if (seekBar == null) return;
                seekBar.setProgress(seek);

                // 再生時間
                final TextView timeTextLeft = (TextView) activity.findViewById(R.id.video_time_text_left);
                if (timeTextLeft == null) return;
                // Times are cut to whole seconds by integer division; 83500 ms becomes 83 s, shown
                // as 1:23.
                timeTextLeft.setText(formatTimeText(time / 1000));
                final TextView timeTextRight = (TextView) activity.findViewById(R.id.video_time_text_right);
                if (timeTextRight == null) return;
                timeTextRight.setText(formatTimeText(totalTime / 1000));
            }

            // 1/50秒後にリトライ
            activity.mHandler.postDelayed(this, SEEK_BAR_UPDATE_INTERVAL_MSEC);
        }
    }

    /**
     * Minutes are not padded and have no hour part, so 3725 s becomes 62:05; Locale.US keeps the
     * digits ASCII.
     */
    public static String formatTimeText(long sec) {
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }
}
