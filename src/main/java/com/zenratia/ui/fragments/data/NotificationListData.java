/*
 * Notification row whose list id is the notification's own id; a null notification throws in the
 * constructor.
 */
package com.zenratia.ui.fragments.data;

import com.miderix.mastodon4j.api.entity.Notification;

public class NotificationListData extends ListData {

    public final Notification notification;

    public NotificationListData(Notification notification) {
        super(Type.NOTIFICATION, notification.getId());
        this.notification = notification;
    }
}
