/*
 * Callback contract a toolbar uses to report taps and long taps on its update, notification,
 * scroll-to-top, scroll-to-bottom and search buttons; each returns a boolean.
 */
package com.zenratia;

/**
 * ツールバーのイベントを通知する。
 */
public interface MyToolbarListener {


    boolean onClickToolbarUpdateButton();

    boolean onLongClickToolbarUpdateButton();


    boolean onClickToolbarNotificationButton();


    boolean onClickToolbarScrollToTopButton();

    boolean onClickToolbarScrollToBottomButton();


    boolean onClickToolbarSearchButton();

    boolean onLongClickToolbarSearchButton();

}
