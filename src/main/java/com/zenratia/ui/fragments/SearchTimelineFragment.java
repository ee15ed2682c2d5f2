/*
 * Runs the search pane of the timeline. It puts a search bar above the shared timeline list, reads
 * the query from the text field and runs it as a SearchTask, then pages further results when a
 * next-query row fires. Enter, the search button and doStartSearch call the base class's doReload,
 * and pull-to-refresh reaches doLoadSearch through onRefresh. A single mCurrentTask keeps requests
 * from overlapping. A pane whose info has a SEARCH_NAME param is a saved search tab; a pane
 * without one is the general search page, which also offers a recent-hashtag menu. The clear
 * button doubles as an undo button through mPreviousSearchTextForUndo, and typing empties that
 * value.
 */
package com.zenratia.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.PaneInfoFactory;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.compose.TootComposeActivity;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.QueryListData;
import com.zenratia.ui.fragments.task.SearchTask;
import com.zenratia.util.HashTagUtil;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

public class SearchTimelineFragment extends TimelineFragment {

    // 前に検索した文字列（CLEARボタンからUndo用）
    public String mPreviousSearchTextForUndo = "";

    /**
     * Inflates the shared timeline layout, sets up the list through the base class, and then turns
     * on and wires the search controls above it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.w("SearchTimelineFragment.onCreateView [" + mPaneTitle + "]");

        // ビューの作成
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);

        // リスト周りの初期化
        setupSwipeRefreshLayoutRecyclerView(view);

        // 検索パネル
        prepareSearchArea(view);

        MyLog.printElapsed("startupseq[{elapsed}ms] SearchTimelineFragment.onCreateView done ["
                        + mPositionInViewPager + "][" + mPaneTitle + "]"
                , AppBase.sStartedAt
        );

        return view;
    }

    /**
     * Shows the search bar and attaches listeners to its text field and buttons. The pane's
     * SEARCH_NAME param, if present, prefills the field and decides whether the bar starts
     * expanded and whether the hashtag button shows. Each listener fetches the view again with
     * getView() and stops on null, because it can fire after the fragment's view is gone.
     */
    private void prepareSearchArea(View view) {

        // search_area
        View searchArea = view.findViewById(R.id.search_area);
        searchArea.setVisibility(View.VISIBLE);

        // search_edit
        final EditText searchEdit = (EditText) view.findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                View view = getView();
                if (view == null) return;

                // Once the user types after a clear, the stored text is dropped and the icon goes
                // back from undo to the cross, so undo can't overwrite new input.
                if (mPreviousSearchTextForUndo.length() >= 1) {
                    // 文字を入力されたらUndo対象をクリア
                    mPreviousSearchTextForUndo = "";

                    ImageButton clearBtn = (ImageButton) view.findViewById(R.id.search_clear_button);
                    setClearUndoButtonImage(clearBtn, ClearUndoButtonState.CLEAR);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from the IME action button rather than a hardware key, so it
                // also counts as Enter. For a key event only the down press counts, which keeps
                // one key press from running the search twice.
                final boolean isEnterKey =
                        event == null
                                || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);

                View view = getView();
                if (view == null) return false;

                // Returns true even when the field is empty, so an empty Enter is consumed and
                // does nothing.
                if (isEnterKey) {
                    MyLog.debug("onEditorAction: enter");

                    EditText et = (EditText) view.findViewById(R.id.search_edit);
                    if (et.getText().toString().length() > 0) {

                        // キーボードを閉じる
                        TPUtil.hideSoftKeyboard(getActivity(), v);

                        // 検索文字列を入力してエンターキーが入力されたとき

                        // 再検索
                        doReload();

                        // タブをフィルタ名で更新
                        updateSearchTabText(et.getText().toString());
                    }

                    return true;
                }
                return false;
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad left is consumed only when the cursor is already at the start, and right
                // only when it is already at the end, so the key does nothing instead of leaving
                // the field. Otherwise the key passes on and the cursor moves as usual.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                final EditText et = (EditText) v;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    MyLog.debug("searchEdit.onKey(LEFT): [" + et.getSelectionStart() + "," + et.getSelectionEnd() + "][" + et.length() + "]");
                    if (et.getSelectionStart() != 0) return false;

                    MyLog.debug("searchEdit.onKey(LEFT): ignore (already left)");
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    MyLog.debug("searchEdit.onKey(RIGHT): [" + et.getSelectionStart() + "," + et.getSelectionEnd() + "][" + et.length() + "]");
                    if (et.getSelectionEnd() != et.length()) return false;

                    MyLog.debug("searchEdit.onKey(RIGHT): ignore (already right)");
                    return true;
                }
                return false;
            }
        });
        // A non-null name marks a saved search tab. Null marks the general search page, and that
        // decides the starting state of the bar below.
        String searchText = mPaneInfo == null ? null : mPaneInfo.getParam("SEARCH_NAME");
        if (searchText != null) {
            searchEdit.setText(searchText);
        }
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                MyLog.debug("SearchTimelineFragment: SearchEdit.onFocusChange[" + hasFocus + "]");
                View view = getView();
                if (view == null) return;

                ImageButton clearBtn = (ImageButton) view.findViewById(R.id.search_clear_button);
                // The clear/undo button shows only while the field has focus.
                clearBtn.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        // Starts expanded, without animation, only for the general search page. Saved tabs start
        // collapsed, which shows the expand button and provider link2 instead.
        setSearchAreaVisibilityMode(view, searchText == null, false);

        // 「検索」ボタン
        Button searchButton = (Button) view.findViewById(R.id.search_button);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View view = getView();
                if (view == null) return;

                // キーボードを閉じる
                EditText et = (EditText) view.findViewById(R.id.search_edit);
                // Follows the same flow as the Enter key: an empty field is ignored; otherwise the
                // keyboard is hidden, the search reloads and a saved tab is renamed to the query.
                if (et.getText().toString().length() > 0) {
                    TPUtil.hideSoftKeyboard(getActivity(), v);

                    // 再検索
                    doReload();

                    // タブをフィルタ名で更新
                    updateSearchTabText(et.getText().toString());
                }
            }
        });

        // 検索プロバイダのリンクを変更する
        final Spanned spanned = Html.fromHtml("<a href=\"http://mastodonsearch.jp/\">" + getString(R.string.search_provider_name) + "</a>");

        TextView link = (TextView) view.findViewById(R.id.search_provider_link1);
        link.setText(spanned);
        link.setMovementMethod(MyLinkMovementMethod.getInstance());

        // The same link text goes into a second view. setSearchAreaVisibilityMode toggles this
        // one, and it shows only while the bar is collapsed.
        link = (TextView) view.findViewById(R.id.search_provider_link2);
        link.setText(spanned);
        link.setMovementMethod(MyLinkMovementMethod.getInstance());

        // 検索プロバイダの詳細設定ボタン。現在はどの検索プロバイダ向けにも無効化。
        Button configButton = (Button) view.findViewById(R.id.search_config_button);
        configButton.setVisibility(View.GONE);

        // hashtagボタン
        ImageButton hashtagButton = (ImageButton) view.findViewById(R.id.hashtag_button);
        ImageButton usersMenuButton = (ImageButton) view.findViewById(R.id.user_menu_button);
        // The hashtag menu is offered only on the general search page. Saved search tabs hide the
        // button.
        if (mPaneInfo.getParam("SEARCH_NAME") == null) {
            // for SearchTable page
            hashtagButton.setVisibility(View.VISIBLE);
            hashtagButton.setImageDrawable(IconUtil.createIconDrawable(getActivity(), IconicIcon.HASH, 20));
            hashtagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHashtagsMenu();
                }
            });
        } else {
            // hide
            hashtagButton.setVisibility(View.GONE);
        }
        usersMenuButton.setVisibility(View.GONE);

        // 「minimize」ボタン
        ImageButton minimizeButton = (ImageButton) view.findViewById(R.id.minimize_search_area_button);
        minimizeButton.setImageDrawable(IconUtil.createIconDrawable(getActivity(), EntypoIcon.TRIANGLE_UP, 20));
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the bar with the slide-up animation.
                setSearchAreaVisibilityMode(getView(), false, true);
            }
        });

        // 「maximize」ボタン
        ImageButton maximizeButton = (ImageButton) view.findViewById(R.id.maximize_search_area_button);
        maximizeButton.setImageDrawable(IconUtil.createIconDrawable(getActivity(), EntypoIcon.TRIANGLE_DOWN, 20));
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the bar with the slide-down animation.
                setSearchAreaVisibilityMode(getView(), true, true);
            }
        });

        // 「clear」ボタン
        final ImageButton clearBtn = (ImageButton) view.findViewById(R.id.search_clear_button);
        clearBtn.setVisibility(View.GONE);
        setClearUndoButtonImage(clearBtn, ClearUndoButtonState.CLEAR);

        // タッチ時のビジュアルフィードバックのため TouchListener を利用する
        clearBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Shows the pressed icon on touch down and the plain cross on touch up. Returning
                // false leaves the event unconsumed, so the click listener below still fires.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setClearUndoButtonImage((ImageButton) view, ClearUndoButtonState.CLEAR_TAPPING);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setClearUndoButtonImage((ImageButton) view, ClearUndoButtonState.CLEAR);
                }
                return false;
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts on the field's current content. With text, it clears the field
                // and remembers the text. With an empty field, it restores the remembered text if
                // there is any.
                String searchText = searchEdit.getText().toString();
                if (searchText.length() == 0) {
                    // 「Undo」ボタン

                    // 前回の編集内容があれば復帰
                    if (mPreviousSearchTextForUndo.length() < 1) return;

                    // This setText fires onTextChanged, which sees the non-empty undo text and
                    // already resets it and the icon. The two lines below do the same thing
                    // explicitly.
                    searchEdit.setText(mPreviousSearchTextForUndo);

                    mPreviousSearchTextForUndo = "";

                    setClearUndoButtonImage((ImageButton) view, ClearUndoButtonState.CLEAR);
                } else {
                    // 「Clear」ボタン
                    searchEdit.setText("");

                    // The text is saved only after setText(""), because the text watcher wipes any
                    // non-empty undo value on every change. Example: with "cats" typed, a tap
                    // empties the field, stores "cats" and shows the undo arrow; a second tap puts
                    // "cats" back.
                    mPreviousSearchTextForUndo = searchText;

                    setClearUndoButtonImage((ImageButton) view, ClearUndoButtonState.UNDO);
                }
            }
        });

        // When the activity type is 9, a field prefilled from a saved name starts searching at
        // once. Otherwise the keyboard is raised so the user can type.
        if (getZenraTiaActivity().getZenraTiaType() == 9) {
            // 画面を直接呼び出したとき

            MyLog.debug("検索アクティビティ用設定");

            if (searchText != null && searchText.length() != 0) {
                // 直前に別の検索を行っていたときはすぐに検索を開始する

                // IMEを閉じてSwipeRefreshLayoutにフォーカスをあてる
                mSwipeRefreshLayout.requestFocus();
                final String tmp = searchText;
                // Hiding the keyboard and the reload are deferred 100 ms through mHandler, after
                // focus has moved to the refresh layout.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // IMEを閉じる
                        TPUtil.hideSoftKeyboard(getActivity(), mSwipeRefreshLayout);

                        if (tmp.length() >= 1) {
                            MyLog.debug("検索開始");
                            doReload();
                        }
                    }
                }, 100);
            } else {
                // 直前の検索がないときはIMEを表示してEditTextにフォーカスをあてる
                MyLog.debug("IME自動表示");
                searchEdit.requestFocus();
                // The keyboard is shown 200 ms later through mHandler, after focus has been
                // requested on the field.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // IMEを表示する
                        TPUtil.showSoftKeyboard(getActivity(), searchEdit);
                    }
                }, 200);
            }
        }
    }

    /**
     * Icon states of the clear button. CLEAR_TAPPING is the cross in a fixed colour while pressed,
     * CLEAR is the plain cross, and UNDO is the counter-clockwise arrow shown after a clear.
     */
    public enum ClearUndoButtonState {
        CLEAR_TAPPING,
        CLEAR,   // type 'x'
        UNDO,
    }

    /**
     * Builds a new size-18 icon drawable for the state and sets it on the button. The default
     * branch returns without touching the button.
     */
    private void setClearUndoButtonImage(ImageButton ib, final ClearUndoButtonState state) {
        IconicFontDrawable drawable;
        switch (state) {
            case CLEAR_TAPPING:
                drawable = IconUtil.createColoredIconDrawable(getActivity(), EntypoIcon.CROSS, 18, -10461088);
                break;

            case CLEAR:
                drawable = IconUtil.createIconDrawable(getActivity(), EntypoIcon.CROSS, 18);
                break;

            case UNDO:
                drawable = IconUtil.createIconDrawable(getActivity(), EntypoIcon.CCW, 18);
                break;

            default:
                return;
        }
        ib.setImageDrawable(drawable);
    }

    /**
     * Shows or hides the search bar; when it is hidden, the expand button and provider link2 take
     * its place. Without animation, all three visibilities switch at once. With animation, the bar
     * slides along Y for 300 ms and is made visible first so the slide can be seen. On a collapse,
     * the expand button and link appear only when the slide ends.
     */
    private void setSearchAreaVisibilityMode(View view, final boolean visibleSearchArea, boolean doAnimate) {
        final View searchArea = view.findViewById(R.id.search_area);
        final ImageButton maximizeButton = (ImageButton) view.findViewById(R.id.maximize_search_area_button);
        final ImageButton minimizeButton = (ImageButton) view.findViewById(R.id.minimize_search_area_button);
        final TextView link = (TextView) view.findViewById(R.id.search_provider_link2);

        if (doAnimate) {
            // set visible
            searchArea.setVisibility(View.VISIBLE);

            int h;
            if (visibleSearchArea) {
                // The slide distance comes from button heights rather than the bar's own size.
                // Expanding starts 1.5 times the expand button's height above, and collapsing
                // moves up 1.2 times the collapse button's height. Example: a 40 px button gives h
                // = 60 when expanding and h = 48 when collapsing. A button with height 0 gives no
                // movement, and only the final visibility changes.
                h = (int) (maximizeButton.getHeight() * 1.5);
            } else {
                h = (int) (minimizeButton.getHeight() * 1.2);
            }
            MyLog.d("animation start, visible[" + visibleSearchArea + "], h[" + h + "]");

            // The animator is given only the end value, so it starts from the translation the view
            // has at start(). The view's translation is set just below before start().
            ObjectAnimator anim = ObjectAnimator.ofFloat(searchArea, "translationY", visibleSearchArea ? 0.0f : -h);

            // ターゲットを表示に切り替える前にアニメーション開始位置へ
            searchArea.setTranslationY(visibleSearchArea ? -h : 0f);

            // アニメーション前の表示状態に切り替える
            if (visibleSearchArea) {
                // On expand, the replacement controls are hidden before the slide so they don't
                // show next to the incoming bar.
                maximizeButton.setVisibility(View.GONE);
                link.setVisibility(View.GONE);
            }

            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Resets the translation to 0 so the bar sits in its normal place the next
                    // time it is shown, and then applies the final visibility. Android also calls
                    // onAnimationEnd after a cancel, so this cleanup runs in that case too.
                    MyLog.d("animation end, visible[" + visibleSearchArea + "]");

                    // アニメーションを初期化する
                    searchArea.setTranslationY(0);

                    // アニメーションの終了時にボタンの表示状態を更新する
                    if (!visibleSearchArea) {
                        maximizeButton.setVisibility(View.VISIBLE);
                        link.setVisibility(View.VISIBLE);
                    }

                    searchArea.setVisibility((visibleSearchArea ? View.VISIBLE : View.GONE));
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            anim.start();
        } else {
            searchArea.setVisibility((visibleSearchArea ? View.VISIBLE : View.GONE));
            maximizeButton.setVisibility(visibleSearchArea ? View.GONE : View.VISIBLE);
            link.setVisibility(visibleSearchArea ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Request code that onActivityResult matches to reload the config and rebuild every tab.
     */
    public static final int REQUEST_CONFIG_ACTIVITY = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with this code, whatever its resultCode, reloads TPConfig from preferences
        // and then rebuilds all tabs so the settings take effect.
        if (requestCode == REQUEST_CONFIG_ACTIVITY) {
            // TPConfigの更新
            TPConfig.load(getActivity());

            // ViewPager全体を更新
            getZenraTiaActivity().updateAllTabs();
        }
    }

    /**
     * Appends a saved-search pane to the stored home column list and saves it. The list is read
     * from default preferences under a key built from MastodonUserId, and the default home columns
     * are used when nothing is stored. Example: user id 42 reads key HomePaneinfoJson_42; with no
     * stored id, the id is 0 and the key ends in 0.
     */
    private void addSearchTab(String searchName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long userId = pref.getLong("MastodonUserId", 0L);
        String json = pref.getString("HomePaneinfoJson_" + userId, null);

        // ホームのカラム一覧を読み込む
        ArrayList<PaneInfo> paneInfoList = new ArrayList<>();
        if (json != null) {
            PaneInfoFactory.loadFromJson(paneInfoList, json);
        } else {
            PaneInfoFactory.getDefaultHome(paneInfoList);
        }

        // 検索タブを追加して保存
        PaneInfo pi = new PaneInfo(PaneType.SEARCH);
        pi.setParam("SEARCH_NAME", searchName);
        paneInfoList.add(pi);
        getZenraTiaActivity().savePaneInfoList(paneInfoList, userId);
        getZenraTiaActivity().refreshPagesForAdd();

        Toast.makeText(getActivity(), R.string.add_search_page_finish, Toast.LENGTH_SHORT).show();
    }

    /**
     * Renames a saved search tab to the new query and saves it. Nothing happens unless the
     * activity type is 0, the pane has a SEARCH_NAME and the query differs from that name. The
     * last check avoids a needless save and a full rebuild of every tab. The save passes -1 as the
     * user id, unlike addSearchTab.
     */
    private void updateSearchTabText(String query) {

        ZenraTiaBase activity = getZenraTiaActivity();
        if (activity.getZenraTiaType() != 0) {
            MyLog.debug("updateSearchTabText: ホームではないので更新しない");
            return;
        }

        // 自分たちがどのページなのかを判断
        String myName = mPaneInfo.getParam("SEARCH_NAME");
        if (myName == null) {
            // 保存された検索タブではない
            MyLog.debug("updateSearchTabText: 保存された検索タブではないので更新しない");
            return;
        }

        if (query.equals(myName)) {
            // 同じ文字列なら更新してもなにもおきないので更新しない
            MyLog.debug("updateSearchTabText: 検索文字列が同一なので更新しない");
            return;
        }

        MyLog.debug("updateSearchTabText: 更新[" + query + "]");

        // この画面の検索文字列を更新
        mPaneInfo.setParam("SEARCH_NAME", query);

        // カラムを保存
        activity.savePaneInfoList(activity.getMPaneInfoList(), -1L);

        // 全ページを停止して再構築
        activity.updateAllTabs();
    }

    /**
     * Looks through the panes in order for a SEARCH pane without a SEARCH_NAME and skips saved
     * search tabs. It returns true at the first match and switches to that page after 100 ms only
     * when it isn't already current. It returns false when no such pane exists.
     */
    @Override
    public boolean onClickToolbarSearchButton() {
        // 検索ページを探す
        final ZenraTiaBase activity = getZenraTiaActivity();
        int currentIndex = activity.getCurrentFragmentIndex();
        int pageCount = activity.getPaneInfoSize();
        for (int i = 0; i < pageCount; ++i) {
            PaneInfo pi = activity.getPaneInfo(i);
            if (pi.type == PaneType.SEARCH) {
                if (pi.getParam("SEARCH_NAME") == null) {
                    // 保存された検索文字列を持たない？→検索テーブルページ
                    // このページを表示する
                    if (currentIndex != i) {
                        final int tmp = i;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.jumpToTabPage(tmp);
                            }
                        }, 100);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a search on this pane from outside. A non-null query replaces the field's text; null
     * searches what the field holds and does nothing if it is empty. Nothing happens on a pane
     * that isn't SEARCH. The work is deferred 100 ms through mHandler and re-reads the view, which
     * may be gone by then.
     */
    public void doStartSearch(final String query) {
        MyLog.debug("doStartSearch [" + query + "]");

        if (mPaneInfo == null || mPaneInfo.type != PaneType.SEARCH) {
            MyLog.trace("検索タブではないので終了");
            return;
        }

        // While a task is running, this call returns at once and the query is not kept for later.
        if (mCurrentTask != null) {
            // タスクを実行中ならキャンセルする
            MyLog.trace("通信中なのでキャンセルする");
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view == null) return;

                EditText et = (EditText) view.findViewById(R.id.search_edit);
                if (query != null) {
                    et.setText(query);
                } else {
                    // EditTextの文字列でのみ検索する
                    if (et.getText().toString().length() <= 0) {
                        MyLog.info("キーワード未入力なのでロードしない");
                        return;
                    }
                }

                doReload();
            }
        }, 100);
    }

    @Override
    public void firePager(ListData p, int position) {
        // Only SEARCH_NEXT_QUERY rows are handled, and for them the row is a QueryListData that
        // carries the follow-up query. Other row types are ignored.
        switch (p.type) {
            case SEARCH_NEXT_QUERY:
                startSearchNextQuery((QueryListData) p, position);
                break;
        }
    }

    /**
     * Pull-to-refresh entry. For a SEARCH pane it reruns the search from the field's text; other
     * pane types do nothing here. It returns early when no activity is attached.
     */
    @Override
    public void onRefresh() {
        MyLog.debug("SearchTimelineFragment.onRefresh [" + mPaneTitle + "]");
        Activity activity = getActivity();
        if (activity == null) return;

        switch (mPaneInfo.type) {
            case SEARCH:
                doLoadSearch(activity);
                break;
        }
    }

    /**
     * Runs a new search for the field's text. With an empty field, it only turns off the refresh
     * spinner through mHandler. If a task is running, it shows a toast and leaves the list as it
     * is. Otherwise it starts a SearchTask and stores it in mCurrentTask, which blocks other loads
     * while it is non-null.
     */
    private void doLoadSearch(Context context) {
        View view = getView();
        if (view == null) return;

        EditText et = (EditText) view.findViewById(R.id.search_edit);
        if (et == null) return;

        String query = et.getText().toString();
        if (query.length() <= 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setSwipeRefreshLayoutRefreshing(false);
                }
            });
            return;
        }

        if (mCurrentTask != null) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // The list is emptied before the query starts, so results of an earlier query never mix
        // with the new ones.
        clearUIData();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // 検索クエリを作る
        SearchTask.Query searchQuery = new SearchTask.Query(query);

        SearchTask task = new SearchTask(this, searchQuery);
        task.parallelExecute();
        mCurrentTask = task;
    }

    // ユーザメニュー。現在未使用。
    private void showUserSearchMenu() {
        final Activity activity = getActivity();

        // Exactly one of the two builders is created, chosen by MyAlertDialog.useFrameworkDialog,
        // and the adapter and listener go to whichever one exists.
        AlertDialog.Builder dialog1 = null;
        androidx.appcompat.app.AlertDialog.Builder dialog2 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            dialog1 = new AlertDialog.Builder(activity);
        } else {
            dialog2 = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // Show Menu
        ArrayList<IconItem> items = new ArrayList<>();
        items.add(IconUtil.createColoredIconItem(activity, R.string.menu_show_user, EntypoIcon.USER, TPConfig.funcColorView));
        items.add(IconUtil.createColoredIconItem(activity, R.string.menu_search_user, EntypoIcon.SEARCH, TPConfig.funcColorView));
        items.add(IconUtil.createColoredIconItem(activity, R.string.menu_show_block_users, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));

        final ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(activity, items);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, in the order the items were added above.
                switch (which) {
                    case 0:
                        // user info
                        getZenraTiaActivity().showUserMenu();
                        break;

                    case 1:
                        // ユーザ検索
                        break;

                    case 2: {
                        // ブロックユーザ一覧
                        Intent i = ZenraTiaBase.createIntent(getActivity(), 10, -1L);
                        startActivity(i);
                        break;
                    }
                }
            }
        };

        if (dialog1 != null) {
            dialog1.setAdapter(adapter, clickListener);
            dialog1.show();
        } else {
            dialog2.setAdapter(adapter, clickListener);
            dialog2.show();
        }
    }

    /**
     * ハッシュタグタイムラインを開く前にハッシュタグを選択するためのダイアログを開く。
     */
    public void showHashtagsMenu() {
        final Activity activity = getActivity();

        // As in showUserSearchMenu, one builder is created and every later call checks which one
        // is non-null.
        AlertDialog.Builder dialog1 = null;
        androidx.appcompat.app.AlertDialog.Builder dialog2 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            dialog1 = new AlertDialog.Builder(activity);
        } else {
            dialog2 = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // title
        if (dialog1 != null) {
            dialog1.setTitle(R.string.hashtag);
        } else {
            dialog2.setTitle(R.string.hashtag);
        }

        // Show Menu
        final ArrayList<IconItem> items = new ArrayList<>();

        // 最近閲覧したハッシュタグの一覧を読み込む
        final LinkedList<String> recentHashtags = HashTagUtil.loadHashtags(TPConfig.getSharedPreferences(activity));
        // With no recent hashtags, only a toast shows and no dialog is built.
        if (recentHashtags == null || recentHashtags.size() == 0) {
            Toast.makeText(activity, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show();
            return;
        }

        // Rows keep the list's order, so a row index equals an index into recentHashtags. The
        // click and long-click handlers rely on that.
        for (String hashtag : recentHashtags) {
            items.add(IconUtil.createIconItem(activity, "#" + hashtag, IconicIcon.HASH));
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens a screen of activity type 9 for this pane's account, with the tag prefixed
                // by "#" as TARGET_DATA, and then records the tag again as recent.
                if (which >= 0 && which < recentHashtags.size()) {
                    String hashtag = recentHashtags.get(which);

                    Intent i = ZenraTiaBase.createIntent(getActivity(), 9, mPaneInfo.getAccountId());
                    i.putExtra("TARGET_DATA", "#" + hashtag);
                    startActivity(i);

                    // 先頭に移動
                    addRecentHashtag(hashtag);
                }
            }
        };

        final ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(activity, items);
        if (dialog1 != null) {
            dialog1.setAdapter(adapter, clickListener);
        } else {
            dialog2.setAdapter(adapter, clickListener);
        }

        if (dialog1 != null) {
            dialog1.setNegativeButton(R.string.common_cancel, null);
        } else {
            dialog2.setNegativeButton(R.string.common_cancel, null);
        }

        // Wrapped so the list view can be reached for the long-click listener before the dialog is
        // shown.
        final MyAlertDialog dialog = (dialog1 != null) ? new MyAlertDialog(dialog1.create()) : new MyAlertDialog(dialog2.create());

        // リストの長押し時の処理
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Out-of-range positions are consumed without doing anything.
                if (position < 0 || position >= recentHashtags.size()) return true;

                TootComposeActivity.confirmRemoveHashtag(activity, position, recentHashtags, new Runnable() {
                    @Override
                    public void run() {
                        // Keeps items in step with recentHashtags. While tags remain, it removes
                        // the row at the same position; once the list is empty, it closes the
                        // dialog.
                        if (recentHashtags.size() >= 1) {
                            // 指定位置のハッシュタグを削除
                            items.remove(position);
                            adapter.notifyDataSetChanged();
                        } else {
                            // 最後の１個を削除したらダイアログを閉じる
                            dialog.dismiss();
                        }
                    }
                });

                // falseだとTapが発火する
                return true;
            }
        });

        // show
        dialog.show();
    }

    /**
     * When the field holds a query and this is the current page, focus moves to the refresh layout
     * and the keyboard is hidden 100 ms later. Returning to a search with results therefore
     * doesn't leave the keyboard open.
     */
    @Override
    public void onResume() {
        MyLog.logElapsed("SearchTimelineFragment.onResume[{elapsed}ms] [" + mPaneTitle + "]", AppBase.sStartedAt);
        super.onResume();

        String searchText = getSearchText();
        if (searchText == null || searchText.length() <= 0) return;

        if (!isCurrentFragment()) {
            return;
        }

        MyLog.debug("onResume: キーボードを隠す[" + searchText + "]");

        // IMEを閉じてSwipeRefreshLayoutにフォーカスをあてる
        mSwipeRefreshLayout.requestFocus();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // IMEを閉じる
                TPUtil.hideSoftKeyboard(getActivity(), mSwipeRefreshLayout);

            }
        }, 100);
    }

    /**
     * Fetches the next page of results with the query carried by the pager row, and keeps the
     * existing list. A running task blocks it with a toast. The row at position is marked
     * pagerLoading and redrawn so it shows a loading state while mCurrentTask runs.
     */
    public void startSearchNextQuery(QueryListData qld, int position) {
        if (mCurrentTask != null) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // クエリ実行を開始
        SearchTask task = new SearchTask(this, qld.query);
        task.parallelExecute();
        mCurrentTask = task;

        // position の項目を「ロード中」状態に更新する
        qld.pagerLoading = true;
        myNotifyItemChanged(position);
    }
}
