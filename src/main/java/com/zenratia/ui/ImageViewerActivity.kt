/*
 * Shows one or more image URLs as swipeable pages, each page an ImageViewerFragment made by the
 * inner pager adapter. onCreate takes the URL list and start index from saved state first, then
 * from the launching intent's extras, then from the intent's data URI. If none of these gives a
 * usable list, it finishes with a toast. The toolbar buttons, the options menu and focus changes
 * all act on the page the ViewPager currently shows, found through fragment tags the adapter
 * records. onSaveInstanceState writes the list and current page back under the keys onCreate reads
 * on restore.
 */
package com.zenratia.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.util.TPUtil
import com.zenratia.util.TwitterImageUrlUtil
import com.viewpagerindicator.CirclePageIndicator

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

/**
 * 画像ビューア
 */
class ImageViewerActivity : AppCompatActivity() {

    /**
     * One page per URL. It is set in onCreate, so the getters and methods below that use !! on it
     * need onCreate to have reached the pager setup.
     */
    private var mViewPager: MyViewPager? = null

    /**
     * The resolved URL list; its size is the page count. It stays null only when onCreate found no
     * source, and in that case the activity finishes.
     */
    private var mImageUrls: Array<String>? = null

    private var mSectionsPagerAdapter: MySectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        TPUtil.mySetThemeWithToolbar(this)
        super.onCreate(savedInstanceState)

        MyLog.trace("[${Process.myPid()}]")

        TPUtil.myInitApplicationConfigForAllView(this)

        requestedOrientation = TPConfig.screenOrientation

        setContentView(R.layout.activity_image_viewer)

        val initialSelectedIndex: Int
        val intent = intent
        // Saved state wins over the intent, so the list and the visible page survive recreation.
        // The saved keys differ from the intent extra keys URLS and SELECTED_INDEX.
        if (savedInstanceState != null) {
            MyLog.d("データ復元")
            mImageUrls = savedInstanceState.getStringArray("IMAGE_URLS")
            initialSelectedIndex = savedInstanceState.getInt("VISIBLE_IMAGE_INDEX")
        } else {
            MyLog.d("データ取得")
            mImageUrls = intent.getStringArrayExtra("URLS")
            initialSelectedIndex = intent.getIntExtra("SELECTED_INDEX", 0)
        }

        if (mImageUrls == null) {
            // ブラウザーなどから開いた場合にここに来る
            if (intent.data != null) {
                // A data URI becomes a one-element list. The index read from the intent is kept,
                // and it defaults to 0.
                mImageUrls = arrayOf(intent.data.toString())
            } else {
                // 何も無い
                MyLog.error("Invalid images: no urls")
                Toast.makeText(this, "Invalid images", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }

        // 入力チェック
        if (initialSelectedIndex >= mImageUrls!!.size) {
            // Example: with three URLs, an index of 3 fails here, so the activity logs, toasts and
            // finishes before any view is wired.
            MyLog.error("Invalid image index: index[$initialSelectedIndex], length[${mImageUrls!!.size}]")
            Toast.makeText(
                this,
                "Invalid image index",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        val fragmentManager = supportFragmentManager
        // The adapter reads mImageUrls for its count and items, so it must be built after the list
        // has been resolved above.
        mSectionsPagerAdapter = MySectionsPagerAdapter(fragmentManager)

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById<View>(R.id.pager) as MyViewPager
        mViewPager!!.adapter = mSectionsPagerAdapter
        // Keeps up to five pages on each side of the current one alive, so nearby images are not
        // rebuilt on every swipe.
        mViewPager!!.offscreenPageLimit = 5
        mViewPager!!.pageMargin = TkUtil.dpToPxInt(this, 1) // 1dp

        // インジケーター設定
        val tabPageIndicator = findViewById<View>(R.id.indicator) as CirclePageIndicator
        tabPageIndicator.setViewPager(mViewPager)
        // The listener is set on the indicator, which passes on page events from the pager it was
        // bound to just above.
        tabPageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Starts at -1 so that the first settled page always counts as a change.
            private var mLastCurrentPage = -1

            override fun onPageSelected(position: Int) {
                mLastCurrentPage = position
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // nop
            }

            // Acts only when a scroll settles on a page different from mLastCurrentPage. For
            // example, swiping from page 1 to page 2 settles with currentItem 2, which differs
            // from 1, so the check runs once. If that page's fragment reports it is not small in
            // the screen, left/right swiping is turned off. If no fragment is recorded for the
            // page yet, nothing changes.
            override fun onPageScrollStateChanged(state: Int) {
                val currentPage = mViewPager!!.currentItem

                // ページ切り替え確定時のみ
                if (state == ViewPager.SCROLL_STATE_SETTLING && currentPage != mLastCurrentPage) {
                    mLastCurrentPage = currentPage
                    MyLog.d("tab changed[$mLastCurrentPage], swipe[${isSwipeEnabled()}]")

                    // 画面より大きく表示されている場合は左右スワイプ無効化
                    val f = currentFragment
                    if (f != null && !f.isSmallInScreen()) {
                        MyLog.d(" swipe disabled")
                        setSwipeEnabled(false)
                    }
                }
            }
        })

        // インジケーター可否
        if (mImageUrls!!.size <= 1) {
            // With a single image there is nothing to page through, so the indicator is hidden.
            findViewById<View>(R.id.indicator).visibility = View.GONE
        }

        // 初期インデックスを設定
        mViewPager!!.currentItem = initialSelectedIndex


        // ************************************************
        // 左回転
        // ************************************************
        val turnLeftButton: ImageButton = findViewById<View>(R.id.turnLeftButton) as ImageButton
        turnLeftButton.setImageDrawable(
            IconUtil.createIconDrawable(
                this,
                EntypoIcon.CCW, 0, 0, 12
            )
        )
        // Rotation goes to whichever fragment is current. A click does nothing when the adapter
        // has not yet recorded a fragment for the current page.
        turnLeftButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val f: Fragment? = currentFragment
                if (f != null) {
                    (f as ImageViewerFragment).doRotateLeft()
                }
            }
        })


        // ************************************************
        // 右回転
        // ************************************************
        val turnRightButton: ImageButton = findViewById<View>(R.id.turnRightButton) as ImageButton
        turnRightButton.setImageDrawable(
            IconUtil.createIconDrawable(
                this,
                EntypoIcon.CW, 0, 0, 12
            )
        )
        turnRightButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val f: Fragment? = currentFragment
                if (f != null) {
                    (f as ImageViewerFragment).doRotateRight()
                }
            }
        })


        // ************************************************
        // 保存
        // ************************************************
        val saveButton: ImageButton = findViewById<View>(R.id.saveButton) as ImageButton
        saveButton.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.SAVE, 0, 0, 12))
        // Saving is delegated to the current fragment's confirm dialog.
        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val f: Fragment? = currentFragment
                if (f != null) {
                    (f as ImageViewerFragment).showImageDumpConfirmDialog()
                }
            }
        })


        // ************************************************
        // 多目的メニューを表示
        // ************************************************
        (findViewById<View>(R.id.menu_button) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showMyOptionsMenu(view)
            }
        })
    }


    /**
     * Builds a list dialog with either the framework or the appcompat builder, chosen by
     * MyAlertDialog.useFrameworkDialog. Exactly one of builder and iBuilder is non-null, and each
     * "builder?.… ?: iBuilder!!.…" pair uses whichever one exists.
     */
    private fun showMyOptionsMenu(@Suppress("UNUSED_PARAMETER") view: View) {
        val builder: AlertDialog.Builder?
        val iBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(this)
            iBuilder = null
        } else {
            builder = null
            iBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        }

        val items = ArrayList<IconItem>()

        // 画像サイズをメニューに表示
        val f = currentFragment
        // The title is set only once the fragment knows both dimensions. Example: ".../photo.jpg"
        // at 1200x800 gives "photo.jpg (1200x800)".
        if (f != null && f.mOriginalWidth >= 1 && f.mOriginalHeight >= 1) {
            val menuTitle = StringBuilder()
            menuTitle.append(Uri.parse(f.imageUrl).lastPathSegment)
            menuTitle.append(" (")
            menuTitle.append(f.mOriginalWidth)
            menuTitle.append("x")
            menuTitle.append(f.mOriginalHeight)
            menuTitle.append(")")
            builder?.setTitle(menuTitle.toString()) ?: iBuilder!!.setTitle(menuTitle.toString())
        }

        // The order of adds fixes the positions the listener maps: 0 opens the browser and 1 runs
        // the image search.
        items.add(
            IconUtil.createIconItemFromRes(
                this,
                R.string.browser_open_browser_button,
                EntypoIcon.GLOBE,
                TPConfig.funcColorShare
            )
        )
        items.add(
            IconUtil.createIconItemFromText(
                this,
                "Google Image Search",
                EntypoIcon.SEARCH,
                TPConfig.funcColorView
            )
        )


        val adapter = DeviceProperties.createAdapter(this, items)
        val listener = object : DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface, which: Int) {
                // Positions outside the item list are ignored.
                if (which < 0 || which >= items.size) {
                    return
                }

                when (which) {
                    0 -> showExternalBrowser()
                    1 -> doGoogleImageSearch()
                }
            }
        }
        builder?.setAdapter(adapter, listener) ?: iBuilder!!.setAdapter(adapter, listener)

        // Whichever builder exists creates the dialog, and it is wrapped in MyAlertDialog before
        // being shown.
        val alertDialog = builder?.create()?.let {
            MyAlertDialog(it)
        } ?: iBuilder!!.create()!!.let {
            MyAlertDialog(it)
        }
        alertDialog.show()
    }

    /**
     * Saves under the keys onCreate checks first on restore, so the same page reopens after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        MyLog.d("データ保存")

        outState.putStringArray("IMAGE_URLS", mImageUrls)
        outState.putInt("VISIBLE_IMAGE_INDEX", mViewPager!!.currentItem)
    }

    /**
     * Uses the pager position to pick the URL, with the same range guard as showExternalBrowser.
     */
    private fun doGoogleImageSearch() {
        val index = currentFragmentIndex
        if (index < 0
            || index >= mImageUrls!!.size
        ) {
            return
        }

        val url = mImageUrls!![index]

        // Twitter3rdのURLの場合は、画像サービスのURLに置き換える
        val imageUrl: String
        // A Twitter3rd URL is swapped for the image service URL the helper returns; any other URL
        // is searched as it is.
        if (TwitterImageUrlUtil.isTwitter3rdImageUrl(url)) {
            // 画像サービスのURLに置き換えられるなら置き換える
            imageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(url, true)
        } else {
            imageUrl = url
        }

        // The image URL goes through StringUtil.urlEncode before it is appended as the image_url
        // query value.
        val sb = StringBuilder()
        sb.append("https://www.google.com/searchbyimage?safe=off&site=search&image_url=")
        sb.append(StringUtil.urlEncode(imageUrl))
        TPUtil.openExternalBrowser(this, sb.toString())
    }

    /**
     * This is only meaningful after onCreate has resolved mImageUrls.
     */
    val imageCount: Int
        get() = mImageUrls!!.size

    val currentFragmentIndex: Int
        get() = mViewPager!!.currentItem

    /**
     * Null before the pager and adapter exist, or when no fragment tag has been recorded for the
     * current position.
     */
    private val currentFragment: ImageViewerFragment?
        get() {
            return if (mViewPager != null && mSectionsPagerAdapter != null) {
                mSectionsPagerAdapter!!.getFragment(mViewPager!!.currentItem)
            } else {
                null
            }
        }

    private fun showExternalBrowser() {
        val index = currentFragmentIndex
        if (index < 0
            || index >= mImageUrls!!.size
        ) {
            return
        }

        TPUtil.openExternalBrowser(this, mImageUrls!![index])
    }

    /**
     * Reports false while the pager does not exist.
     */
    fun isSwipeEnabled(): Boolean {
        return if (mViewPager != null) {
            mViewPager!!.isSwipeEnabled
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()

        MyLog.trace("[${Process.myPid()}]")
    }

    override fun onDestroy() {
        MyLog.trace("[${Process.myPid()}]")

        super.onDestroy()
    }

    override fun onLowMemory() {
        MyLog.d("")
        super.onLowMemory()
    }

    /**
     * Passes window focus changes on to the current page's fragment, if there is one.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val f: ImageViewerFragment? = currentFragment
        if (f != null) {
            f.onWindowFocusChangedByActivity(hasFocus)
        }
    }

    /**
     * Does nothing before the pager exists.
     */
    fun setSwipeEnabled(enabled: Boolean) {
        if (mViewPager != null) {
            mViewPager!!.setSwipeEnabled(enabled)
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class MySectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(
            fm,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
        /**
         * Maps each page position to its fragment's tag. FragmentPagerAdapter names its fragments
         * with tags, and on recreation it reattaches existing ones by tag instead of calling
         * getItem. The tag is therefore how getFragment finds the live fragment for a position.
         */
        private val mFragmentTags: SparseArray<String> = SparseArray()
        private val mFragmentManager: FragmentManager

        /**
         * The tag is recorded for both newly created and reattached fragments, so lookups work
         * after restore too.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is Fragment) {
                val tag: String? = fragment.getTag()
                mFragmentTags.put(position, tag)
            }
            return fragment
        }

        /**
         * Called only when no fragment exists yet for the position. A position past the list gets
         * index 0 and a null URL.
         */
        override fun getItem(position: Int): Fragment {
            MyLog.info("MySectionsPagerAdapter.getItem[$position] of [${mImageUrls!!.size}]")

            val fragment = ImageViewerFragment()
            if (position >= mImageUrls!!.size) {
                fragment.setFragmentInfo(0, null)
            } else {
                fragment.setFragmentInfo(position, mImageUrls!![position])
            }
            return fragment
        }

        override fun getCount(): Int {
            return mImageUrls!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return "[$position]"
        }

        /**
         * Returns null until instantiateItem has recorded the position.
         */
        fun getFragment(key: Int): ImageViewerFragment? {
            val tag = mFragmentTags[key]
            return if (tag != null) {
                mFragmentManager.findFragmentByTag(tag) as ImageViewerFragment?
            } else {
                null
            }
        }

        init {
            mFragmentManager = fm
        }
    }

    companion object {

        /**
         * Wraps a single URL in a one-element list that opens at index 0.
         */
        @JvmStatic
        fun createIntent(context: Context?, url: String): Intent {
            MyLog.info("ImageViewerActivity.createIntent: urls[$url]")
            val intent = Intent(context, ImageViewerActivity::class.java)

            val urls = arrayOf(url)

            intent.putExtra("URLS", urls)
            intent.putExtra("SELECTED_INDEX", 0)

            return intent
        }

        /**
         * urls may be null; onCreate then falls back to the intent's data URI, or finishes if
         * there is none.
         */
        @JvmStatic
        fun createIntent(context: Context?, urls: Array<String>?, targetImageIndex: Int): Intent {
            MyLog.info("ImageViewerActivity.createIntent: urls[${urls?.size}], index[$targetImageIndex]")
            val intent = Intent(context, ImageViewerActivity::class.java)

            intent.putExtra("URLS", urls)
            intent.putExtra("SELECTED_INDEX", targetImageIndex)

            return intent
        }
    }
}
