/*
 * Callback interface with three events: a new status, a new notification, or a removal identified
 * by a long id.
 */
package com.miderix.mastodon4j.api;

import com.miderix.mastodon4j.api.entity.Notification;
import com.miderix.mastodon4j.api.entity.Status;

public interface Handler {

    void onStatus(Status status);

    void onNotification(Notification notification);

    void onDelete(long id);
}
