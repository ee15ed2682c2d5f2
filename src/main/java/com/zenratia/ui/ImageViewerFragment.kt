/*
 * Shows one image inside a swipeable image viewer and reacts to the user's gestures on it.
 * onActivityCreated restores saved state and calls loadImage. loadImage either shows a
 * memory-cached bitmap at once or starts an ImageLoadTaskForImageViewer whose listener ends in
 * afterLoadedLogic, which shows the size caption and then fades it out. Scale and move callbacks
 * from MyImageView turn the host ImageViewerActivity's swipe on or off, depending on whether the
 * image is at fit scale or pushed against an edge that has a neighbouring page. setFragmentInfo
 * must supply the position and URL before the fragment's activity is created, unless saved state
 * restores them.
 */
package com.zenratia.ui

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zenratia.ImageCache
import com.zenratia.ZenraTiaBase
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ThemeColor
import com.zenratia.util.TPUtil
import com.zenratia.util.TwitterImageUrlUtil
import com.zenratia.util.TwitterImageUrlUtil.Twitter3rdMovieUrlType
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.ui.MyImageView
import jp.quasatro.ui.MyImageView.Rotation
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import permissions.dispatcher.PermissionRequest

/**
 * One page of the viewer. Its state (URL, page position, original size, load flags) is plain
 * fields; every view is looked up from the current root view on each use, so each handler returns
 * early when the view is gone.
 */
class ImageViewerFragment : Fragment() {

    /**
     * このフラグメントで表示しているURL
     */
    var imageUrl: String? = null

    /**
     * オリジナル画像幅。未取得時は-1。
     */
    var mOriginalWidth = -1

    /**
     * オリジナル画像高さ。未取得時は-1。
     */
    var mOriginalHeight = -1

    /**
     * ViewPagerの中でのインデックス。
     */
    private var mPositionInViewPager = -1

    /**
     * 無操作の場合にfitToWindow().centering()が必要なタイミングの判定用。
     *
     * loadImageでキャッシュを採用したタイミングでフラグオンにし、
     * ImageViewerFragment#onWindowFocusChangedByActivityで処理する。
     *
     * @see ImageViewerFragment#onWindowFocusChangedByActivity
     */
    private var mDoFitAndCenteringAtNextVisibleTime: Boolean = false

    /**
     * Created when the fragment is constructed, so it is bound to the Looper of that thread;
     * posting to it moves the wait-bar change off the thread that reports the download start.
     */
    private val mHandler = Handler()

    /**
     * 画像ロード成功判定フラグ
     *
     * afterLoadedLogicで確認する
     */
    var mImageLoadSucceeded = false

    /**
     * Shared end step of every load path: hides the wait bar, fits the image, and either reports a
     * failure or shows the size caption. loadImage's listeners call it, and so does
     * onWindowFocusChangedByActivity for a cached image. It relies on mImageLoadSucceeded having
     * been set before the call; the loaded argument itself is not read.
     */
    val afterLoadedLogic = object : AfterLoadedLogic {
        override fun onLoaded(loaded: Boolean, originalWidth: Int, originalHeight: Int) {
            val rootView = view
            if (rootView == null) {
                MyLog.caution("view is null")
                return
            }

            val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
            val waitBar = rootView.findViewById(R.id.waitBar) as ProgressBar

            // # 画像読み込み後の処理
            // waitBarを非表示に変更
            waitBar.visibility = View.GONE

            // ダウンロード後も適切な画面フィット表示を行う
            myImageView.fitToWindow()

            // サイズを取得
            val d = myImageView.drawable
            // Drawable size in pixels; if no drawable was set, reading it here fails rather than
            // yielding zero.
            val width = d.intrinsicWidth
            val height = d.intrinsicHeight
            // A failed load with a usable drawable size only gets the toast; it still falls
            // through and shows the size caption.
            if (width <= 0 || height <= 0 || !mImageLoadSucceeded) {
                // 画像取得に失敗したらトーストでエラーを表示
                Toast.makeText(activity, R.string.failed_to_load_image_and_try_again, Toast.LENGTH_SHORT).show()
                // Zero or negative size means nothing can be shown: a single-image viewer closes,
                // while in a multi-image viewer the user stays on the page and can swipe away.
                if (width <= 0 || height <= 0) {
                    // 画像が１枚の場合は前画面に戻る、それ以外はタイトルを隠す
                    val try_activity = imageViewerActivity
                    if (try_activity != null && try_activity.imageCount == 1) {
                        requireActivity().finish()
                    } else {
                        hideTitle()
                    }
                    return
                }
            }

            // 本来の画像サイズが取得できていて、表示中の画像とサイズが異なる場合は両方を表示する
            var szInfoStr = width.toString() + "x" + height
            // Both dimensions must differ for the two sizes to be shown together. For example,
            // original 4096x3072 displayed as 1024x768 gives "4096x3072 => 1024x768", while
            // 1024x3072 displayed as 1024x768 shows only "1024x768". A -1 from an unknown size
            // fails the >= 1 check.
            if (originalWidth >= 1 && originalHeight >= 1 && originalWidth != width && originalHeight != height) {
                szInfoStr = originalWidth.toString() + "x" + originalHeight + " => " + szInfoStr
            }

            // 取得済みのサイズを保存
            mOriginalWidth = originalWidth
            // These are overwritten on every call, so the -1 values passed by
            // onWindowFocusChangedByActivity replace any size stored earlier.
            mOriginalHeight = originalHeight

            // サイズ表示部分を更新
            val titleText = rootView.findViewById(R.id.titleText) as TextView
            titleText.text = szInfoStr

            // 1秒後にフェードアウト
            Handler().postDelayed({ hideTitle() }, 1000)
        }
    }

    /**
     * Shows the wait bar when a task reports that a download is starting; posted through mHandler
     * by every onBeforeDownload below.
     */
    var beforeDownloadLogic = Runnable {
        val view = view
        if (view == null) {
            MyLog.caution("view is null")
            return@Runnable
        }

        // waitBarを表示に変更
        val waitBar = view.findViewById(R.id.waitBar) as ProgressBar
        waitBar.visibility = View.VISIBLE
    }

    /**
     * Second stage for third-party Twitter image URLs when no cached original was found: it fits
     * the small image already shown, then starts another task for the same URL with no delay and
     * with mDownloadOriginalImageFromTwitter3rdProviders set. That task ends in the normal
     * afterLoadedLogic path.
     */
    val afterLoadedLogicForTwitter3rdImage = object : Runnable {
        override fun run() {
            val rootView = view
            if (rootView == null) {
                MyLog.caution("view is null")
                return
            }

            val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
            val waitBar = rootView.findViewById(R.id.waitBar) as ProgressBar

            // # 画像読み込み後の処理
            // waitBarを非表示に変更
            waitBar.visibility = View.GONE

            // ダウンロード後も適切な画面フィット表示を行う
            myImageView.fitToWindow()

            try {
                // The last argument is the start delay; 0 is used here because the small image is
                // already visible, so the page is shown.
                val task = ImageLoadTaskForImageViewer(activity, myImageView, imageUrl, 0, 0)
                task.setPerfLogEventTitle("ImageLoadTask ImageViewer[$imageUrl] original")
                task.delegate.setOnImageLoadListener(object : ImageLoadTaskDelegate.OnImageLoadListener {
                    override fun onAfterLoaded(isLoadSuccess: Boolean, originalWidth: Int, originalHeight: Int) {
                        mImageLoadSucceeded = isLoadSuccess
                        afterLoadedLogic.onLoaded(isLoadSuccess, originalWidth, originalHeight)
                    }

                    override fun onBeforeDownload() {
                        mHandler.post(beforeDownloadLogic)
                    }
                })

                // 小さい画像の表示後に、ここで本来の大きい画像を読み込む
                task.delegate.mDownloadOriginalImageFromTwitter3rdProviders = true

                task.parallelExecute()

            } catch (e: Throwable) {
                // A failure to create or start the task is only logged; the small image stays on
                // screen.
                MyLog.e(e)
            }

        }
    }


    /**
     * 自身をリクエストしたImageViewerActivityを返す。
     *
     * @return ImageViewerActivity。nullの場合あり。
     */
    private val imageViewerActivity: ImageViewerActivity?
        get() {
            // Null when the fragment is detached; the cast assumes that any host activity is an
            // ImageViewerActivity.
            val try_activity = activity
            return try_activity as ImageViewerActivity?
        }

    /**
     * 画像を左回転させる
     */
    fun doRotateLeft() {
        // Steps the rotation 90 degrees the other way from doRotateRight (0 to 270, 270 to 180,
        // and so on), then refits, because a quarter turn swaps the width and height that
        // fitToWindow has to match.
        val rootView = view
        if (rootView != null) {
            val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
            when (myImageView.rotation) {
                Rotation.Rotation_0 -> myImageView.rotation = Rotation.Rotation_270
                Rotation.Rotation_90 -> myImageView.rotation = Rotation.Rotation_0
                Rotation.Rotation_180 -> myImageView.rotation = Rotation.Rotation_90
                Rotation.Rotation_270 -> myImageView.rotation = Rotation.Rotation_180
            }
            MyLog.v("rotation[" + myImageView.rotation + "]")
            myImageView.fitToWindow()
        }
    }

    /**
     * 画像を右回転させる
     */
    fun doRotateRight() {
        // Steps the rotation a quarter turn forward (0, 90, 180, 270, then back to 0) and refits
        // to the swapped bounds. It does nothing when the view is gone.
        val rootView = view
        if (rootView != null) {
            val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
            when (myImageView.rotation) {
                Rotation.Rotation_0 -> myImageView.rotation = Rotation.Rotation_90
                Rotation.Rotation_90 -> myImageView.rotation = Rotation.Rotation_180
                Rotation.Rotation_180 -> myImageView.rotation = Rotation.Rotation_270
                Rotation.Rotation_270 -> myImageView.rotation = Rotation.Rotation_0
            }
            MyLog.v("rotation[" + myImageView.rotation + "]")
            myImageView.fitToWindow()
        }
    }

    /**
     * 設定変更（回転など）が発生したら対応する。
     *
     * @param newConfig 設定値
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The new bounds are only known after the next layout pass, so the work below waits for a
        // global layout callback.
        super.onConfigurationChanged(newConfig)

        // 領域サイズが変わるのでmyImageviewをフィットさせる
        val rootView = view
        if (rootView == null) {
            MyLog.caution("view is null")
            return
        }

        val myImageView = rootView.findViewById<View>(R.id.myImageView)
        // The listener runs once: it resets the rotation to 0, fits to the new area, and then
        // unregisters itself so later layouts do not reset a rotation the user picks afterwards.
        myImageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val v = rootView.findViewById(R.id.myImageView) as MyImageView
                v.rotation = Rotation.Rotation_0
                v.fitToWindow()
                myImageView.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root view does not take layout parameters from the
        // container.
        val rootView = inflater.inflate(R.layout.fragment_image_viewer, null)

        val titleText = rootView.findViewById(R.id.titleText) as TextView
        titleText.text = "Loading..."
        titleText.visibility = View.VISIBLE

        val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
        // The preference defaults to true, which means a tap closes the viewer; it also closes
        // when no preferences object is returned. Only an explicit false turns the tap into a
        // caption toggle.
        myImageView.setOnClickListener { v ->
            val pref = TPConfig.getSharedPreferences(activity)
            // 画面タップで前画面に戻らない設定の場合
            if (pref != null && !pref.getBoolean("ImageViewerBackOnTap", true)) {
                val rootView = view ?: return@setOnClickListener
                val titleText = rootView.findViewById(R.id.titleText) as TextView
                if (titleText.visibility == View.VISIBLE) {
                    // 情報表示済みの場合はすぐにフェードアウトする
                    hideTitle()
                } else {
                    // 情報を表示する
                    titleText.visibility = View.VISIBLE
                }
            } else {
                // 画面タップで前画面に戻る
                requireActivity().finish()
            }
        }

        // Shows a live zoom percentage while pinching. The value is truncated, not rounded: a
        // scale of 1.5 reads "150%", and 0.333 reads "33%".
        myImageView.setOnScaleListener(object : MyImageView.OnScaleListener {
            override fun onScale(scale: Float) {
                val scaleText = rootView.findViewById(R.id.scaleText) as TextView
                if (scaleText.visibility != View.VISIBLE) {
                    scaleText.visibility = View.VISIBLE
                }
                // スケール表示を更新する
                scaleText.text = (100.0 * scale).toInt().toString() + "%"
            }

            // Swipe between pages is allowed only when MyImageView reports the image as small in
            // the screen, so a zoomed image can be panned without the pager taking the gesture.
            override fun onScaleEnd(isSmallInScreen: Boolean) {
                MyLog.v("ImageViewerFragment: onScaleEnd[$isSmallInScreen]")
                // スケールに応じてスワイプの可否を切り替える
                imageViewerActivity!!.setSwipeEnabled(isSmallInScreen)

                // スケールテキスト表示を取り消す
                hideScaleText()
            }
        })

        // At the end of a drag it decides whether the pager may take the next swipe. A drag that
        // stays within the screen changes nothing; otherwise swipe is switched on or off to match
        // isGoThrough, and only when the current setting differs.
        myImageView.setOnMoveListener(object : MyImageView.OnMoveListener {
            override fun onMoveEnd(isFitToLeft: Boolean, isFitToRight: Boolean, direction: Float, isMovingInScreen: Boolean) {
                val actImg = imageViewerActivity
                if (isMovingInScreen) {
                    // スワイプ判定不要
                    MyLog.v("ImageViewerFragment: onMoveEnd(in screen), isFitToLeft[" + isFitToLeft + "], isFitToRight[" + isFitToRight + "], dx[" + direction + "]")
                    return
                }

                var swipeEnabled = false
                if (actImg != null) {
                    swipeEnabled = actImg.isSwipeEnabled()
                }

                MyLog.v("ImageViewerFragment: onMoveEnd, swipeEnabled[$swipeEnabled], fitToLeft[$isFitToLeft], fitToRight[$isFitToRight], dx[$direction]")
                val isGoThrough = isGoThrough(isFitToLeft, isFitToRight, direction)

                if (!swipeEnabled) {
                    // スワイプ対応表示に移動すべきかチェック
                    if (isGoThrough) {
                        // スワイプ対応
                        MyLog.v(" ImageViewerFragment: swipe enabled")
                        actImg?.setSwipeEnabled(true)
                    }
                } else {
                    // スワイプ未対応表示に移動すべきかチェック
                    if (!isGoThrough) {
                        // スワイプ未対応
                        MyLog.v(" ImageViewerFragment: swipe disabled")
                        actImg?.setSwipeEnabled(false)
                    }
                }
            }
        })

        // Image loading is not started here; onActivityCreated starts it once the view exists.
        return rootView
    }

    /**
     * @see Fragment#onSaveInstanceState(Bundle)
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the same four keys that onActivityCreated reads back; the key strings in both
        // methods must stay identical.
        super.onSaveInstanceState(outState)
        MyLog.d("save[$imageUrl]")
        outState.putString("IMAGE_URL", imageUrl)
        outState.putInt("mPositionInViewPager", mPositionInViewPager)
        outState.putInt("ORIGINAL_WIDTH", mOriginalWidth)
        outState.putInt("ORIGINAL_HEIGHT", mOriginalHeight)
    }

    /**
     * ダウンロード開始までの必要な待ち時間(msec)を返す。
     *
     * @return 遅延が必要なら msec をセットする。不要なら 0。
     */
    private fun getDelayMsec(): Int {
        // The page on screen starts loading at once, while neighbouring pages the pager has
        // already created wait 1000 ms so they do not compete with it. The result is passed as the
        // task's start delay in loadImage.
        val isCurrent = isCurrentFragment

        val sb = StringBuilder()
        sb.append("ImageViewerFragment: [").append(imageUrl).append("][")
        sb.append(if (isCurrent) "current" else "not current")
        sb.append("]")
        MyLog.w(sb.toString())

        if (isCurrent) {
            MyLog.w("ImageViewerFragment: [$imageUrl] start (no delay)")
            return 0 // 遅延なし
        } else {
            MyLog.w("ImageViewerFragment: [$imageUrl] start (delaying...)")
            return 1000 // １秒遅延
        }
    }

    /**
     * 画面(カレント)に表示されているか。
     *
     * @return true: 現在表示中、false:それ以外
     */
    private val isCurrentFragment: Boolean
        get() {
            // False when detached, or when the activity's current index is not this page's
            // position; the initial -1 position matches only if the activity also reports -1.
            val try_activity = imageViewerActivity
            return try_activity != null && mPositionInViewPager == try_activity.currentFragmentIndex
        }

    /**
     * スワイプ可能表示に移動すべきかを返す
     *
     * @param isFitToLeft   左マージンが0||画面外
     * @param isFitToRight  右マージンが0||画面外
     * @param direction 移動量
     * @return 移動すべきか否か
     */
    private fun isGoThrough(isFitToLeft: Boolean, isFitToRight: Boolean, direction: Float): Boolean {
        // An edge drag counts as a swipe only when a page exists on that side. With 3 images:
        // position 0 dragged right while fitted to the left edge gives false, position 1 gives
        // true, and position 2 dragged left while fitted to the right edge gives false (2 == 3 -
        // 1). When both edges are fitted, the left branch is tried first, so a drag with direction
        // 0 is judged only against the left side.
        val actImg = imageViewerActivity
        if (actImg != null) {
            if (isFitToLeft && 0 <= direction) {
                // 右移動の場合
                if (0 < mPositionInViewPager) {
                    // 左に移動可能
                    return true
                }
            } else if (isFitToRight && direction <= 0) {
                // 左移動の場合
                if (mPositionInViewPager != actImg.imageCount - 1) {
                    // 画像が一番右以外のとき

                    // 右に移動可能
                    return true
                }
            }
        }

        // それ以外は移動できない
        return false
    }

    /**
     * URLの画像を読み込む。ネットワークにアクセスする場合はスレッドを別に起動してから処理する。
     */
    private fun loadImage(): Boolean {
        // Returns true once the view exists and a load has been set up or a cached bitmap shown,
        // even if creating the task then throws. It returns false for a null URL or a missing
        // view, and the caller then hides the "Loading..." caption.
        MyLog.d("loadImage[$imageUrl]")

        if (imageUrl == null) {
            MyLog.error("url is null")
            Toast.makeText(activity, "Invalid image url", Toast.LENGTH_LONG).show()
            return false
        }

        val rootView = view
        if (rootView != null) {
            val ivVideoMark = rootView.findViewById(R.id.video_mark) as ImageView

            // 動画マークは最初は非表示
            ivVideoMark.visibility = View.GONE

            // Third-party Twitter image URLs skip the memory cache, so their load always goes
            // through the task, where the cached original can be preferred.
            val twitter3rdImageUrl = TwitterImageUrlUtil.isTwitter3rdImageUrl(imageUrl)

            val bmp: Bitmap? = if (twitter3rdImageUrl) null else ImageCache.getImage(imageUrl)
            val myImageView = rootView.findViewById(R.id.myImageView) as MyImageView
            // The URL is stored as the view's tag, which lets later code match the view to the URL
            // it is meant to show.
            myImageView.tag = imageUrl

            if (bmp != null) {
                MyLog.d("キャッシュを採用する")
                // キャッシュ採用
                myImageView.setImageBitmap(bmp)

                // Cache hit: fade in from 10% to full opacity over 500 ms. The fit and caption are
                // deferred to the next window focus, when the view has its real size.
                val anime = AlphaAnimation(0.1f, 1.0f)
                anime.duration = 500 // msec
                myImageView.animation = anime
                myImageView.visibility = View.VISIBLE

                // 画面に表示されるタイミングでフィット＆センタリングさせる
                mDoFitAndCenteringAtNextVisibleTime = true

                // A cached bitmap counts as loaded, so the deferred afterLoadedLogic call sees
                // success.
                mImageLoadSucceeded = true

            } else {
                MyLog.d("存在しないのでロード中表示にする")
                // キャッシュ不採用

                myImageView.visibility = View.INVISIBLE
                // Clears any earlier bitmap so that a stale image is not shown while this URL
                // loads.
                myImageView.setImageBitmap(null)

                try {
                    // カレントでない場合はロード開始を遅延させる
                    val delayMsec = getDelayMsec()
                    val task = ImageLoadTaskForImageViewer(activity, myImageView, imageUrl, 0, delayMsec)
                    task.setPerfLogEventTitle("ImageLoadTask ImageViewer[" + imageUrl + "]")
                    // The listener is chosen by URL type. Both listeners record
                    // mImageLoadSucceeded before they call afterLoadedLogic, because that method
                    // reads the field rather than its loaded argument.
                    task.delegate.setOnImageLoadListener(if (twitter3rdImageUrl) {
                        // Twitter直画像の場合

                        task.delegate.mPreferOriginalLocalCacheImageForTwitter3rdProviders = true

                        object : ImageLoadTaskDelegate.OnImageLoadListener {
                            override fun onAfterLoaded(isLoadSuccess: Boolean, originalWidth: Int, originalHeight: Int) {
                                // If the original was not in local cache, only a small image has
                                // been loaded; afterLoadedLogicForTwitter3rdImage then fetches the
                                // original, and the size caption comes from that second load.
                                mImageLoadSucceeded = isLoadSuccess

                                // オリジナルURLのローカルキャッシュがあるか
                                if (task.delegate.mOriginalLocalCacheImageLoaded) {
                                    // あったのでこれで表示する
                                    afterLoadedLogic.onLoaded(isLoadSuccess, originalWidth, originalHeight)
                                } else {

                                    // なければ取得開始

                                    // 上でロードした小さい画像をフィットさせてから本来の画像を取得する
                                    afterLoadedLogicForTwitter3rdImage.run()
                                }
                            }

                            override fun onBeforeDownload() {
                                mHandler.post(beforeDownloadLogic)
                            }
                        }
                    } else object : ImageLoadTaskDelegate.OnImageLoadListener {
                        override fun onAfterLoaded(isLoadSuccess: Boolean, originalWidth: Int, originalHeight: Int) {
                            mImageLoadSucceeded = isLoadSuccess
                            afterLoadedLogic.onLoaded(isLoadSuccess, originalWidth, originalHeight)
                        }

                        override fun onBeforeDownload() {
                            mHandler.post(beforeDownloadLogic)
                        }
                    })

                    // On failure to create or start the task, the exception is only logged and the
                    // view stays invisible.
                    task.parallelExecute()

                } catch (e: Throwable) {
                    MyLog.e(e)
                }

            }
            return true
        }
        return false
    }

    /**
     * 動画マーククリック時の処理
     */
    private fun onVideoMarkClick() {
        // The check task resolves the page URL to a movie URL and a type, and the type decides how
        // to open it. External-browser types go to the system browser; internal-browser and
        // unknown types go to BrowserActivity; internal-player types try the player first; old
        // official GIFs open in the MP4 browser. Any other type is ignored.
        TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(activity, imageUrl, object : TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface {
            override fun onResult(movieUrl: String, result: Twitter3rdMovieUrlType, movieHtml: String) {
                when (result) {
                    Twitter3rdMovieUrlType.EX_BROWSER -> // 外部ブラウザで開く
                        TPUtil.openExternalBrowser(activity, movieUrl)
                    Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER,
                    Twitter3rdMovieUrlType.IMAGE,
                    Twitter3rdMovieUrlType.UNKNOWN -> // 内部ブラウザで開く
                        openInternalBrowser(movieUrl)
                    Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER -> // プレイヤーまたはブラウザで開く
                        ZenraTiaBase.openPlayerOrBrowserForMP4(activity, imageUrl, movieUrl, movieHtml)
                    Twitter3rdMovieUrlType.OFFICIAL_OLD_GIF -> // ブラウザで開く
                        ZenraTiaBase.openBrowserForMP4(activity, imageUrl, movieUrl, movieHtml)
                    else -> {
                    }
                }
            }
        })
    }

    private fun openInternalBrowser(url: String) {
        // Opens the given URL inside the app's own BrowserActivity rather than an external
        // browser.
        startActivity(BrowserActivity.createIntent(activity, url))
    }

    /**
     * Reports whether the image sits at its fit scale; false when there is no view.
     */
    fun isSmallInScreen(): Boolean {
        val rootView = view
        if (rootView != null) {
            val v = rootView.findViewById(R.id.myImageView) as MyImageView
            return v.isAtFitScale
        }
        return false
    }

    /**
     * スケールテキストをフェードアウトして非表示にする
     */
    fun hideScaleText() {
        // Fades the zoom percentage out over 200 ms and then removes it from layout. It returns
        // early when the text is already hidden, so repeated calls from onScaleEnd do not restart
        // the fade.
        val rootView = view
        if (rootView == null) {
            MyLog.caution("view is null")
            return
        }

        val scaleText = rootView.findViewById(R.id.scaleText) as TextView

        if (scaleText.visibility != View.VISIBLE) {
            return
        }

        val anime = AlphaAnimation(1.0f, 0.0f)
        anime.duration = 200 // msec
        anime.setAnimationListener(object : Animation.AnimationListener {
            // The visibility is checked again because the text may have been hidden or reshown
            // while the fade was running.
            override fun onAnimationEnd(animation: Animation) {
                // 終了ハンドラ
                if (scaleText.visibility == View.VISIBLE) {
                    scaleText.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        scaleText.startAnimation(anime)
    }

    /**
     * タイトル(サイズ)テキストをフェードアウトして非表示にする
     */
    private fun hideTitle() {
        // Same fade-out as hideScaleText but lasting 300 ms; it is used both after the one-second
        // caption delay and when the caption is tapped away.
        val rootView = view
        if (rootView == null) {
            MyLog.caution("hideTitle: view is null")
            return
        }

        val titleText = rootView.findViewById(R.id.titleText) as TextView

        if (titleText.visibility != View.VISIBLE) {
            return
        }

        val anime = AlphaAnimation(1.0f, 0.0f)
        anime.duration = 300 // msec
        anime.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // 終了ハンドラ
                if (titleText.visibility == View.VISIBLE) {
                    titleText.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        titleText.startAnimation(anime)
    }

    /**
     * onActivityCreateイベントの通知処理
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MyLog.d("start")

        // Restores what setFragmentInfo and afterLoadedLogic set, because a recreated fragment
        // does not receive setFragmentInfo again. When there is no saved state, the values already
        // set by setFragmentInfo are kept.
        if (savedInstanceState != null) {
            // 各種情報復元
            MyLog.d("データ復元")
            imageUrl = savedInstanceState.getString("IMAGE_URL")
            mPositionInViewPager = savedInstanceState.getInt("mPositionInViewPager")
            mOriginalWidth = savedInstanceState.getInt("ORIGINAL_WIDTH")
            mOriginalHeight = savedInstanceState.getInt("ORIGINAL_HEIGHT")
        }

        // When nothing could be loaded, the "Loading..." caption from onCreateView would otherwise
        // stay on screen.
        if (!loadImage()) {
            // ローディング情報を非表示
            val rootView = view
            if (rootView != null) {
                val tv = rootView.findViewById(R.id.titleText) as TextView
                tv.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the app-settings screen opened from the never-ask dialog returns here. If storage
        // permission was granted there, the save flow starts over; otherwise it just ends.
        if (requestCode == REQUEST_APPLICATION_DETAILS_SETTINGS) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showImageDumpConfirmDialog()
            } else {
                MyLog.w("設定画面から戻るも権限がないので続行不可")
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.d("")
    }

    override fun onDestroy() {
        // The process id in these lifecycle logs helps tell instances apart across process
        // restarts.
        MyLog.notice("ImageViewerFragment.onDestroy[" + Process.myPid() + "]")
        super.onDestroy()
    }

    override fun onLowMemory() {
        MyLog.v("ImageViewerFragment.onLowMemory()")
        super.onLowMemory()
    }

    override fun onResume() {
        super.onResume()
        MyLog.notice("ImageViewerFragment.onResume() start[" + Process.myPid() + "]")
    }

    /**
     * ImageViewerActivityからの状態変化情報に対応する
     *
     * @param hasFocus フォーカス状態
     */
    fun onWindowFocusChangedByActivity(hasFocus: Boolean) {
        // Only a gain of focus with a pending cached image does anything; this is when the cached
        // bitmap is fitted, centered and given its caption.
        if (hasFocus) {

            if (mDoFitAndCenteringAtNextVisibleTime) {
                // ダウンロード後も適切な画面フィット表示を行う
                afterLoadedLogic.onLoaded(mImageLoadSucceeded, -1, -1)

                // フラグオフ
                mDoFitAndCenteringAtNextVisibleTime = false
            }
        }
    }

    /**
     * フラグメントのインデックスを設定する
     *
     * @param position ViewPager内の位置
     * @param url      画像URL
     */
    fun setFragmentInfo(position: Int, url: String?) {
        // Must be called before onActivityCreated runs loadImage, because that is where the URL
        // and position are first used.
        mPositionInViewPager = position
        imageUrl = url
    }

    fun showImageDumpConfirmDialog() {
        // The lambdas handle, in order, a rationale (OK proceeds with the request, Cancel cancels
        // it), a plain denial, a permanent denial, and the granted case that performs the save.
        StringUtil.requestPermissionsWithCallbacks(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                { request: PermissionRequest ->
                    // permission denied, show rationale
                    MyLog.info("rationale storage permission")

                    val onOk = DialogInterface.OnClickListener { dialog, which ->
                        // OKが押された

                        // 再度、権限リクエストを発行する
                        request.proceed()
                    }
                    val onCancel = DialogInterface.OnClickListener { dialog, which ->
                        // キャンセルが押された
                        request.cancel()
                    }
                    // The useFrameworkDialog switch picks the platform AlertDialog or the AndroidX
                    // one; both branches show the same content.
                    if (MyAlertDialog.useFrameworkDialog) {
                        AlertDialog.Builder(activity)
                                .setMessage(R.string.require_storage_permission)
                                .setPositiveButton(R.string.common_ok, onOk)
                                .setNegativeButton(R.string.common_cancel, onCancel)
                                .show()
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder(activity!!)
                                .setMessage(R.string.require_storage_permission)
                                .setPositiveButton(R.string.common_ok, onOk)
                                .setNegativeButton(R.string.common_cancel, onCancel)
                                .show()
                    }
                },
                {
                    // permission denied
                    MyLog.w("External storage permission denied")
                },
                {
                    MyLog.w("External storage permission denied (never ask)")

                    // After a permanent denial only the settings screen can grant the permission;
                    // the result comes back to onActivityResult under
                    // REQUEST_APPLICATION_DETAILS_SETTINGS. The dialog cannot be cancelled, so OK
                    // is the only way out.
                    val onOk = DialogInterface.OnClickListener { dialog, which ->
                        // OKが押された

                        // アプリの詳細画面を開く
                        startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(activity), REQUEST_APPLICATION_DETAILS_SETTINGS)
                    }
                    if (MyAlertDialog.useFrameworkDialog) {
                        AlertDialog.Builder(activity)
                                .setMessage(R.string.request_to_grant_storage_permission_on_settings)
                                .setCancelable(false)
                                .setPositiveButton(R.string.common_ok, onOk)
                                .show()
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder(activity!!)
                                .setMessage(R.string.request_to_grant_storage_permission_on_settings)
                                .setCancelable(false)
                                .setPositiveButton(R.string.common_ok, onOk)
                                .show()
                    }
                },
                {
                    // 実際の画像ダウンロード、保存処理

                    val pref = TPConfig.getSharedPreferences(activity)
                    // Confirmation defaults to on. When it is on, the dialog is themed to match
                    // the app's light or dark theme, and "No" simply dismisses it. When it is off,
                    // the save starts at once.
                    if (pref.getBoolean("ShowImageSaveConfirmDialog", true)) {
                        // 確認ダイアログ表示
                        ContextThemeWrapper(activity, if (ThemeColor.isLightTheme(TPConfig.theme))
                            R.style.MyAppTheme_Light
                        else
                            R.style.MyAppTheme_Black).let { themedContext ->
                            val onYes = DialogInterface.OnClickListener { dialog, which ->
                                ImageLoadDumpTask.startImageLoadDumpTask(activity, imageUrl)
                            }
                            if (MyAlertDialog.useFrameworkDialog) {
                                AlertDialog.Builder(themedContext)
                                        .setTitle(R.string.browser_save_image_confirm_title)
                                        .setMessage(R.string.browser_save_image_confirm_message)
                                        .setNegativeButton(R.string.common_no, null)
                                        .setPositiveButton(R.string.common_yes, onYes)
                                        .show()
                            } else {
                                androidx.appcompat.app.AlertDialog.Builder(themedContext)
                                        .setTitle(R.string.browser_save_image_confirm_title)
                                        .setMessage(R.string.browser_save_image_confirm_message)
                                        .setNegativeButton(R.string.common_no, null)
                                        .setPositiveButton(R.string.common_yes, onYes)
                                        .show()
                            }
                        }
                    } else {
                        ImageLoadDumpTask.startImageLoadDumpTask(activity, imageUrl)
                    }
                })
    }

    /**
     * Callback type for the end of a load; afterLoadedLogic is its one implementation here.
     */
    interface AfterLoadedLogic {
        /**
         * 読み込み後の処理
         *
         * @param loaded         読み込み成功したか
         * @param originalWidth  オリジナルの横幅
         * @param originalHeight オリジナルの高さ
         */
        fun onLoaded(loaded: Boolean, originalWidth: Int, originalHeight: Int)
    }

    /**
     * Sends a click on the view it is attached to through to the fragment's video-mark handler,
     * which checks the URL for a movie and opens it.
     */
    private class LoadImageClickListener(private val fragment: ImageViewerFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.onVideoMarkClick()
        }
    }

    companion object {
        /**
         * Request code that links startActivityForResult for the app-settings screen to the check
         * in onActivityResult.
         */
        const val REQUEST_APPLICATION_DETAILS_SETTINGS = 101
    }
}
