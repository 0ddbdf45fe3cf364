/*
 * Runs downloads as a foreground service, showing a progress notification while they run and a
 * separate notification once each one finishes. The download manager and the notification helper
 * come from ExoPlayerUtils; a listener is attached to the manager before the service gets it back.
 * The scheduler lets the system restart work that is waiting on requirements, and those unmet
 * requirements are shown in the progress notification.
 */
package com.calvabex.exoplayer;

import android.app.Notification;
import android.content.Context;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.calvabex.mflib_common.R;

import java.util.List;

public class ExoDownloadService extends DownloadService {
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";
    /**
     * Job id given to the platform scheduler when it registers its job.
     */
    private static final int JOB_ID = 1;
    /**
     * Id of the progress notification; result notifications start one above it so they never
     * replace it.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public ExoDownloadService() {
        // The last argument, 0, is passed where a channel description resource would go.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.exo_download_notification_channel_name,
                0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = ExoPlayerUtils.getDownloadManager(/* context= */ this);
        DownloadNotificationHelper downloadNotificationHelper =
                ExoPlayerUtils.getDownloadNotificationHelper(/* context= */ this);
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        return new PlatformScheduler(this, JOB_ID);
    }


    @Override
    protected Notification getForegroundNotification(
            List<Download> downloads, @Requirements.RequirementFlags int notMetRequirements) {
        // The request data is not used here; the notification shows progress for the current list
        // and the flags of requirements that are not yet met.
        return ExoPlayerUtils.getDownloadNotificationHelper(/* context= */ this)
                .buildProgressNotification(this, R.drawable.ic_download, /*contentIntent=*/ null, /*message=*/ null, downloads, notMetRequirements);
    }

    // Posts a separate notification for each download that completes or fails.
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {
        private final Context context;
        private final DownloadNotificationHelper notificationHelper;
        /**
         * Raised after each posted notification, so every finished download keeps its own entry
         * instead of replacing the last one.
         */
        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            // Holds the application context so that the listener does not keep a reference to the
            // service object.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            // The request's custom data bytes are decoded as UTF-8 and used as the notification
            // message.
            if (download.state == Download.STATE_COMPLETED) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.drawable.ic_download_done,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.drawable.ic_download_done,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else {
                // Queued, running and other states post nothing and do not use up a notification
                // id.
                return;
            }
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }
    }
}
