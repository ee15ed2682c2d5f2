/*
 * Builds and refreshes a navigation drawer made of a profile header (icon, display name and
 * "@screenName@instance") and a list of pane entries placed after a separator. onCreateView
 * inflates the layout and keeps the entry container; setupSidemenu then renders the profile header
 * and rebuilds the pane entries. Each pane entry carries its pane index as an Integer tag, and
 * that tag is how a rebuild finds old entries to remove and how the updateTabList overloads find
 * titles to refresh. Taps and long presses pass the tagged index to the hosting activity, which
 * every method casts to ZenraTiaBase.
 */
package com.zenratia.ui.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.presenter.ShowAccountListPresenter;
import com.zenratia.ui.ImageLoadTaskForListView;
import com.zenratia.ui.fragments.task.ProfileLoadTaskForNavigationDrawerFragment;
import com.zenratia.util.ProfileImageUtil;
import com.miderix.mastodon4j.api.entity.Account;

import java.util.ArrayList;

import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Holds the separators and pane entries; it is assigned only in onCreateView, so the render
     * and update methods below assume the view has been created.
     */
    public LinearLayout mTabListLinearLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MyLog.debug("NavigationDrawerFragment.onCreateView");

        // フラグメントのレイアウトを inflate する.
        final View fragView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mTabListLinearLayout = (LinearLayout) fragView.findViewById(R.id.tabListLinearLayout);

        final ImageView profileIcon = (ImageView) fragView.findViewById(R.id.profileIcon);
        // The icon, the display name and the screen name all open the same account list.
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAccountListPresenter.showAccountList((ZenraTiaBase) getActivity());
            }
        });

        ((TextView)fragView.findViewById(R.id.profileName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAccountListPresenter.showAccountList((ZenraTiaBase) getActivity());
            }
        });
        ((TextView)fragView.findViewById(R.id.profileScreenName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowAccountListPresenter.showAccountList((ZenraTiaBase) getActivity());
            }
        });

        return fragView;
    }

    public void renderProfileArea() {

        // The activity is read before the view check; if the fragment has no view yet, nothing is
        // rendered.
        final ZenraTiaBase activity = (ZenraTiaBase) getActivity();

        final View fragView = getView();
        if (fragView == null) {
            return;
        }

        // プロフィールエリアの更新
        String currentScreenName = TPConfig.getMyScreenName(activity, -1L);
        // With no stored screen name, both text fields are blanked and the icon is left as it was.
        if (currentScreenName == null) {
            // スクリーン名が無ければ表示をクリアする
            ((TextView) fragView.findViewById(R.id.profileScreenName)).setText("");
            ((TextView) fragView.findViewById(R.id.profileName)).setText("");
            return;
        }

        // ユーザープロフィールの取得
        Account profile = AppBase.sUserCacheByScreenName.get(currentScreenName);

        // キャッシュに無い場合ダウンロードする
        if (profile == null) {
            // On a cache miss a background load is started, while this pass continues with a null
            // profile: the icon is hidden and the display name is blank.
            ProfileLoadTaskForNavigationDrawerFragment task = new ProfileLoadTaskForNavigationDrawerFragment(this, currentScreenName);
            task.parallelExecute();
        }

        // プロフィールアイコンの表示
        final ImageView profileIconImageView = (ImageView) fragView.findViewById(R.id.profileIcon);
        if (profile == null) {
            profileIconImageView.setVisibility(View.INVISIBLE);
        } else {
            // 横向きでは短い遅延でアイコンを読み込む
            long delayMillis = 3000L;
            // Portrait waits 3000 ms before loading the icon, landscape only 100 ms.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                delayMillis = 100L;
            }

            // The no-argument Handler posts to the looper of the calling thread, so
            // renderProfileArea must be called on a thread that has one, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String instanceName = TPConfig.getCurrentInstanceName(activity);
                    String url = ProfileImageUtil.getProfileImage(profile, instanceName);
                    // 同じURLが表示済みなら読み込みをスキップする
                    if (profileIconImageView.getTag() == null || !url.equals(profileIconImageView.getTag())) {
                        profileIconImageView.setTag(url);

                        try {
                            ImageLoadTaskForListView task = new ImageLoadTaskForListView(
                                    getActivity(),
                                    profileIconImageView,
                                    url,
                                    0,
                                    10);
                            task.setPerfLogEventTitle("ImageLoadTask NavigationDrawerFragment");
                            task.parallelExecute();
                        } catch (Throwable e) {
                            MyLog.logThrowable(e);
                        }
                    } else {
                        MyLog.debug("アイコン表示スキップ");
                    }
                }
            }, delayMillis);
        }

        // プロフィール表示名の更新
        TextView tv = (TextView) fragView.findViewById(R.id.profileName);
        // A cached profile supplies the display name; otherwise the field is cleared.
        tv.setText(profile == null
                ? ""
                : profile.getDisplayName());
        tv.setTextColor(0xffffffff);

        // ユーザースクリーン名の表示
        tv = (TextView) fragView.findViewById(R.id.profileScreenName);
        // Example: screen name "user" on instance "host" shows "@user@host"; the screen name comes
        // from config even when the profile is not cached.
        tv.setText(
                "@" + currentScreenName + "@" + TPConfig.getCurrentInstanceName(activity)
        );
        tv.setTextColor(0xffffffff);
    }

    /**
     * サイドメニューの表示
     */
    public void setupSidemenu() {

        // The profile header is rendered before the pane entries are rebuilt.
        MyLog.debug("setupSidemenu");

        // プロフィールエリアの更新
        renderProfileArea();

        // タブリスト領域の更新
        renderTabList();
    }

    /**
     * タブリストの更新
     */
    private void renderTabList() {

        MyLog.debug("setupTabList");

        // タブリスト領域の表示
        final ZenraTiaBase activity = (ZenraTiaBase) getActivity();
        if (activity == null) return;

        // サイドメニュー追加項目を追加
        final ArrayList<TextView> sideMenuTextViews = new ArrayList<>();
        // The new entries are built first; if the activity is gone, nothing is removed or added.
        addSideMenuTextViewItems(sideMenuTextViews);

        // 既存部分を削除
        LinearLayout leftDrawerLinearLayout = mTabListLinearLayout;
        final int leftDrawerCount = leftDrawerLinearLayout.getChildCount();
        final ArrayList<View> removeItems = new ArrayList<>();
        for (int i = 0; i < leftDrawerCount; ++i) {
            final View view = leftDrawerLinearLayout.getChildAt(i);
            // Only views tagged with an Integer pane index are old entries; separators and the
            // other untagged children stay.
            if (view.getTag() instanceof Integer) {
                removeItems.add(view);
            }
        }
        // ループを抜けてから削除しないと removeView でズレるのでこの段で削除
        if (removeItems.size() > 0) {
            for (int i = 0; i < removeItems.size(); ++i) {
                leftDrawerLinearLayout.removeView(removeItems.get(i));
            }
        }

        // Stays -1 when the separator is not found, which blocks insertion below.
        int divider2Position = -1;
        {
            // セパレータ2を探す
            View listDivider2 = mTabListLinearLayout.findViewById(R.id.listDivider2);

            // セパレータ2の位置の次からタブアイテムを挿入する
            for (int i = 0; i < leftDrawerCount; ++i) {
                // Finds the index just after the separator; e.g. a separator at child 3 puts the
                // entries at 4, 5, 6 in pane order.
                final View view = leftDrawerLinearLayout.getChildAt(i);
                if (view == listDivider2) {
                    divider2Position = i + 1;
                    break;
                }
            }
        }

        // タブ追加 (セパレータ2が見つかった場合のみ)
        if (divider2Position != -1) {
            int position = divider2Position;
            for (TextView item : sideMenuTextViews) {
                leftDrawerLinearLayout.addView(item, position);
                ++position;
            }
        }

        // Margins are set after insertion because addView gives each entry
        // LinearLayout.LayoutParams, which the cast in setSideMenuTextViewItemMargin requires.
        for (TextView sideMenuItem : sideMenuTextViews) {
            setSideMenuTextViewItemMargin(sideMenuItem);
        }

        // Only ZenraTia type 0 gets a working page configuration button; any other type hides it.
        if (activity.getZenraTiaType() != 0) {
            // ページ構成ボタンを隠す
            Button pageConfigButton = (Button) getView().findViewById(R.id.page_config_button);
            pageConfigButton.setVisibility(View.GONE);
        } else {
            // ページ構成ボタンを表示する
            Button pageConfigButton = (Button) getView().findViewById(R.id.page_config_button);
            pageConfigButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ZenraTiaBase activity = (ZenraTiaBase) getActivity();
                    if (activity != null) {
                        activity.startPageConfigActivity();
                    }
                }
            });
            // Light themes keep the button's default text color; dark themes switch it to white.
            if (ThemeColor.isLightTheme(TPConfig.theme)) {
                // デフォルトの値を使う
            } else {
                // dark 系テーマなら文字色を変更する
                pageConfigButton.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * Gives each entry 1 dp above and below and a 4 dp left inset.
     */
    private void setSideMenuTextViewItemMargin(TextView sideMenuItem) {
        final FragmentActivity activity = getActivity();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sideMenuItem.getLayoutParams();
        params.bottomMargin = params.topMargin = TkUtil.dpToPxInt(activity, 1);
        params.leftMargin = TkUtil.dpToPxInt(activity, 4);
        sideMenuItem.setLayoutParams(params);
    }

    /**
     * A colorForDark of 0 keeps the color from the text style; the entry gets 4 dp vertical
     * padding and twice that between icon and label.
     */
    private void setSideMenuTextViewItemProps(TextView sideMenuItem, int colorForDark) {
        final FragmentActivity activity = getActivity();
        sideMenuItem.setTextAppearance(activity, R.style.behindMenuItemLabel);
        if (colorForDark != 0) {
            sideMenuItem.setTextColor(colorForDark);
        }
        int padding4px = TkUtil.dpToPxInt(activity, 4);
        sideMenuItem.setPadding(0, padding4px, 0, padding4px);
        sideMenuItem.setCompoundDrawablePadding(padding4px * 2);
        sideMenuItem.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void addSideMenuTextViewItems(ArrayList<TextView> outRet) {
        // One listener serves every entry and takes the pane index from the tapped view's tag; the
        // drawer is closed before the activity handles the index.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenraTiaBase zenratia = (ZenraTiaBase) getActivity();

                zenratia.closeSideMenu();

                Object paneIndexObj = v.getTag();
                if (paneIndexObj instanceof Integer) {
                    final int paneIndex = (Integer) paneIndexObj;

                    zenratia.onClickSideMenu(paneIndex);
                }
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only for a view with an Integer tag, so other views
                // keep default handling.
                Object paneIndexObj = v.getTag();
                if (paneIndexObj instanceof Integer) {
                    final int paneIndex = (Integer) paneIndexObj;
                    ((ZenraTiaBase) getActivity()).showSideMenuLongClickMenu(paneIndex);
                    return true;
                }
                return false;
            }
        };

        final ZenraTiaBase activity = (ZenraTiaBase) getActivity();
        // With no activity, outRet is left unchanged.
        if (activity == null) return;

        // One entry per pane, created in index order, which is also the order they are inserted in
        // the drawer.
        for (int paneIndex = 0; paneIndex < activity.getPaneInfoSize(); ++paneIndex) {

            PaneInfo paneInfo = activity.getPaneInfo(paneIndex);
            String title = activity.getSideMenuItemTitle(paneIndex);

            // タブ名を生成する
            TextView item = new TextView(activity, null, R.style.behindMenuItemLabel);

            item.setText(title);

            // タグには選択位置を設定しておく
            item.setTag(paneIndex);

            item.setOnClickListener(listener);
            item.setOnLongClickListener(longClickListener);

            // アイコン設定
            {
                // A pane color of 0 falls back to light grey, so darkColor is never 0 and the
                // label always takes the same color as the icon.
                final int darkColor = paneInfo.getColor() != 0
                        ? paneInfo.getColor()
                        : 0xffc0c0c0;
                Drawable icon = IconUtil.createIconDrawable(activity, paneInfo.getIconId(), 26, darkColor);
                item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                setSideMenuTextViewItemProps(item, darkColor);
            }

            // The entries are only collected here; renderTabList decides where they go.
            outRet.add(item);
        }
    }

    /**
     * タブリストの更新
     */
    public void updateTabList() {
        // Refreshes titles in place without rebuilding entries; a null title leaves the old text.
        final ZenraTiaBase activity = (ZenraTiaBase) getActivity();

        // タイトル更新
        final LinearLayout sideMenu = mTabListLinearLayout;
        final int sideMenuCount = sideMenu.getChildCount();
        for (int i = 0; i < sideMenuCount; ++i) {
            final View view = sideMenu.getChildAt(i);
            Object tagObj = view.getTag();

            if (tagObj instanceof Integer) {
                int paneIndex = (Integer) tagObj;
                TextView item = (TextView) view;
                String title = activity.getSideMenuItemTitle(paneIndex);
                if (title != null) {
                    item.setText(title);
                }
            }
        }
    }

    /**
     * タブリストの更新
     */
    public void updateTabList(final int paneIndex) {
        // Only the entry whose tag equals paneIndex is updated; the loop still visits every child.
        final ZenraTiaBase activity = (ZenraTiaBase) getActivity();

        // タイトル更新
        final LinearLayout sideMenu = mTabListLinearLayout;
        final int sideMenuCount = sideMenu.getChildCount();
        for (int i = 0; i < sideMenuCount; ++i) {
            final View view = sideMenu.getChildAt(i);
            Object tagObj = view.getTag();

            if (tagObj instanceof Integer) {
                int tag = (Integer) tagObj;
                if (tag != paneIndex) {
                    // スキップ
                    continue;
                }

                TextView item = (TextView) view;

                // The title is looked up again by index, so it reflects the activity's current
                // state.
                String title = activity.getSideMenuItemTitle(paneIndex);
                if (title != null) {
                    item.setText(title);
                }
            }
        }
    }

}
