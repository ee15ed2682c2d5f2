/*
 * Lists the kinds of pane, grouped by subject. INVALID comes first, so its ordinal is 0.
 */
package com.zenratia.domain;

/**
 * ペインタイプ
 */
public enum PaneType {
    INVALID,

    HOME,
    LOCAL_TIMELINE,
    PUBLIC_TIMELINE,

    SEARCH,

    // user
    PROFILE,
    REPLY,
    USER_STATUSES,
    FAVORITE,

    // status
    CONVERSATION,

    // users
    FOLLOW,
    FOLLOWER,
    RT_USERS,
    FAV_USERS,

    // blocks
    BLOCKS,
    RT_OF_ME,

    // mentions
    NOTIFICATION,

    QUOTED_TWEETS,

    COLOR_LABEL_MEMBER,
}
