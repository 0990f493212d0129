/*
 * Builds and keeps the single ongoing playback notification, with a small and a big RemoteViews
 * layout holding title, subtitle, image and the control and favorite buttons. getInstance creates
 * the instance once, and init registers a receiver on the application context for status,
 * audio-info and favorite broadcasts, which update the shared views and repost under
 * Const.PLAYERSERVICE_FORENGROUND_ID. createPlayNotification must run first, since the favorite
 * and button updates only repost once mNotification exists. release unregisters the receiver,
 * drops the views, clears the singleton and cancels the notification, so the next getInstance
 * builds everything again.
 */
package com.tortemex.fhdt.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.LiveAudioPlayActivity;
import com.tortemex.fhdt.activity.MainActivity;
import com.tortemex.fhdt.activity.PlayerActivity;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DeviceTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

/**
 * 构造播放Notification
 */
public class FMNotification {

    private static FMNotification mFMNotification = null;
    private Context mContext;
    /**
     * Shared between the built notification and later updates; changes made to these views appear
     * the next time the notification is posted.
     */
    private RemoteViews mSmallContentView, mBigContentView;
    private Notification mNotification;
    private StatusReceiver mStatusReceiver;

    /**
     * Play type from the last createPlayNotification call; the receiver uses it to choose between
     * the live and the regular favorite lookup.
     */
    private int playtype = 0;

    private FMNotification(Context context) {
        init(context);
    }

    public void init(Context context) {
        mContext = context;
        mSmallContentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_paly_samll_layout);
        mBigContentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_paly_big_layout);
        mStatusReceiver = new StatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_player_status_changed");
        intentFilter.addAction("action_player_audio_info");
        intentFilter.addAction("action_player_fav_command");
        // Registered on the application context so the receiver is not tied to the lifetime of
        // whichever context was passed in.
        context.getApplicationContext().registerReceiver(mStatusReceiver, intentFilter);
    }

    public void release() {
        if (mStatusReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mStatusReceiver);
            mStatusReceiver = null;
        }
        mSmallContentView = null;
        mBigContentView = null;
        // Clearing the static reference lets getInstance build a fresh instance, which registers a
        // new receiver.
        mFMNotification = null;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Const.PLAYERSERVICE_FORENGROUND_ID);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored while an instance
     * exists.
     */
    public static synchronized FMNotification getInstance(Context context) {
        if (mFMNotification == null) {
            mFMNotification = new FMNotification(context);
        }
        return mFMNotification;
    }

    /**
     * 获取当前的播放Notification
     */
    public Notification getNotification() {
        // Null until createPlayNotification has run.
        return mNotification;
    }

    /**
     * Wires every button and the notification body to PendingIntents, builds the notification,
     * then fills in favorite state, titles, images and the play or pause button; the favorite and
     * button steps are what post it.
     */
    @SuppressWarnings("deprecation")
    public void createPlayNotification(Context context, String bigImageUrl, String smallImageUrl, String firstTitle, String secondTitle, int playType, int playStatus, int id) {
        Intent mPlayIntent = PlayController.buildIntent(101);
        Intent mPauseIntent = PlayController.buildIntent(102);
        Intent mNextIntent = PlayController.buildIntent(105);
        Intent mPreIntent = PlayController.buildIntent(106);
        Intent mFavriate = PlayController.buildIntent(109);
        // The id extra tells the favorite command which item to add or remove.
        mFavriate.putExtra("id", id);
        Intent mdelFavriate = PlayController.buildIntent(110);
        mdelFavriate.putExtra("id", id);

        /** 退出应用 */
        Intent mStopIntent = new Intent(FMApplication.getAppContext(), MainActivity.class);
        // NEW_TASK lets the activity start from outside an activity, and CLEAR_TOP returns to an
        // existing MainActivity with the activities above it removed, so that instance receives
        // appExit.
        mStopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mStopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStopIntent.putExtra("appExit", true);

        // The cast keeps the low 32 bits of the millisecond clock and may be negative; only
        // distinctness matters. Offsets 0 to 10 give each button its own request code, for example
        // base 1000 gives play 1000, pause 1001 and next 1002 on the small layout, so
        // FLAG_UPDATE_CURRENT cannot overwrite another button's PendingIntent even where intents
        // differ only in extras.
        int requestCode = (int) System.currentTimeMillis();

        // The small layout gets play, pause, next and exit; previous and the favorite buttons are
        // wired only on the big layout.
        mSmallContentView.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, requestCode, mPlayIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        mSmallContentView.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(context, requestCode + 1, mPauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        mSmallContentView.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, requestCode + 2, mNextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        mSmallContentView.setOnClickPendingIntent(R.id.exit, PendingIntent.getActivity(
                context, requestCode + 3, mStopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        mBigContentView.setOnClickPendingIntent(R.id.play, PendingIntent.getService(
                context, requestCode + 4, mPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBigContentView.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(
                context, requestCode + 5, mPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBigContentView.setOnClickPendingIntent(R.id.pre, PendingIntent.getService(context,
                requestCode + 6, mPreIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBigContentView.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context,
                requestCode + 7, mNextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mBigContentView.setOnClickPendingIntent(R.id.exit, PendingIntent.getActivity(context,
                requestCode + 8, mStopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        mBigContentView.setOnClickPendingIntent(R.id.addfav, PendingIntent.getService(context,
                requestCode + 9, mFavriate, PendingIntent.FLAG_UPDATE_CURRENT));

        mBigContentView.setOnClickPendingIntent(R.id.delfav, PendingIntent.getService(context,
                requestCode + 10, mdelFavriate, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent i = new Intent();
        // Live audio opens its own screen with the id passed as the key_tvid string; every other
        // type opens PlayerActivity without an id.
        if (playType == PlayConst.PLAY_TYPE_LIVE) {
            i.setClass(context, LiveAudioPlayActivity.class);
            i.putExtra("key_tvid", String.valueOf(id));
        } else {
            i.setClass(context, PlayerActivity.class);
        }
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity instead of
        // stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent mContentPendingIntent = PendingIntent.getActivity(context, requestCode + 9,
                i, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing keeps the notification from being swiped away while playback runs.
        mNotification = new NotificationCompat.Builder(context).setContent(
                mSmallContentView).setSmallIcon(DeviceTool.getNotificationIcon()).setOngoing(true)
                .setContentIntent(mContentPendingIntent).build();
        // priority and bigContentView exist from API 16 on, so older devices show only the small
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification.priority = Notification.PRIORITY_MAX;
            mNotification.bigContentView = mBigContentView;
        }
        // Assigned again directly on the built object, on top of the builder's setContentIntent.
        mNotification.contentIntent = mContentPendingIntent;
        playtype = playType;
        // The favorite setter and changeButtonStatus each post the notification, and
        // updateAudioInfo hands it to Picasso, which posts it again as each image finishes
        // loading.
        if (playType == PlayConst.PLAY_TYPE_LIVE) {
            setFavoriteLiveStatus(id);
        } else {
            setFavoriteStatus(id);
        }
        updateAudioInfo(bigImageUrl, smallImageUrl, firstTitle, secondTitle);
        changeButtonStatus(playStatus);
    }

    /**
     * Shows the add button when the item is not favorited for the current user and the remove
     * button otherwise; it reposts only if a notification has been built.
     */
    public void setFavoriteStatus(int audio) {
        // 获取收藏状态并更新notification
        if (!FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), audio)) {
            mBigContentView.setViewVisibility(R.id.addfav, View.VISIBLE);
            mBigContentView.setViewVisibility(R.id.delfav, View.GONE);
        } else {
            mBigContentView.setViewVisibility(R.id.addfav, View.GONE);
            mBigContentView.setViewVisibility(R.id.delfav, View.VISIBLE);
        }
        if (mNotification != null) {
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
        }

    }

    /**
     * Same as setFavoriteStatus, but checks the live favorite list instead of the audio one.
     */
    public void setFavoriteLiveStatus(int audio) {
        // 获取收藏状态并更新notification
        if (!FavoriteAction.isLiveFavorite(AccountHelper.getUserId(), audio)) {
            mBigContentView.setViewVisibility(R.id.addfav, View.VISIBLE);
            mBigContentView.setViewVisibility(R.id.delfav, View.GONE);
        } else {
            mBigContentView.setViewVisibility(R.id.addfav, View.GONE);
            mBigContentView.setViewVisibility(R.id.delfav, View.VISIBLE);
        }
        if (mNotification != null) {
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
        }
    }

    /**
     * Titles are set on both layouts; each image falls back to a bundled default when its URL is
     * empty, and Picasso loads into the view and posts the notification under the player id once
     * loading completes.
     */
    @SuppressWarnings("deprecation")
    private void updateAudioInfo(String bigImageUrl, String smallImageUrl, String firstTitle, String secondTitle) {
        // 更新Audio
        if (mSmallContentView != null) {
            mSmallContentView.setTextViewText(R.id.title, firstTitle);
            mSmallContentView.setTextViewText(R.id.tip, secondTitle);
        }
        if (mBigContentView != null) {
            mBigContentView.setTextViewText(R.id.title, firstTitle);
            mBigContentView.setTextViewText(R.id.tip, secondTitle);
        }

        if (TextUtils.isEmpty(bigImageUrl)) {
            if (mBigContentView != null) {
                Picasso.with(FMApplication.getAppContext())
                        .load(R.drawable.player_default_370)
                        .into(mBigContentView, R.id.image, Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
            }
        } else {
            if (mBigContentView != null) {
                Picasso.with(FMApplication.getAppContext())
                        .load(bigImageUrl)
                        .into(mBigContentView, R.id.image, Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
            }
        }

        if (TextUtils.isEmpty(smallImageUrl)) {
            if (mSmallContentView != null) {
                Picasso.with(FMApplication.getAppContext())
                        .load(R.drawable.player_default_100)
                        .into(mSmallContentView, R.id.image, Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
            }
        } else {
            if (mSmallContentView != null) {
                Picasso.with(FMApplication.getAppContext())
                        .load(smallImageUrl)
                        .into(mSmallContentView, R.id.image, Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
            }
        }
    }

    /**
     * Status 2 shows pause and hides play; any other value shows play and hides pause, then the
     * notification is reposted if it exists.
     */
    private void changeButtonStatus(int playStatus) {
        // 更新按钮的状态
        if (playStatus == 2) {
            if (mSmallContentView != null) {
                mSmallContentView.setViewVisibility(R.id.play, android.view.View.GONE);
                mSmallContentView.setViewVisibility(R.id.pause, View.VISIBLE);
            }
            if (mBigContentView != null) {
                mBigContentView.setViewVisibility(R.id.play, android.view.View.GONE);
                mBigContentView.setViewVisibility(R.id.pause, View.VISIBLE);
            }
        } else {
            mSmallContentView.setViewVisibility(R.id.play, android.view.View.VISIBLE);
            mSmallContentView.setViewVisibility(R.id.pause, View.GONE);
            mBigContentView.setViewVisibility(R.id.play, android.view.View.VISIBLE);
            mBigContentView.setViewVisibility(R.id.pause, View.GONE);
        }
        if (mNotification != null) {
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Const.PLAYERSERVICE_FORENGROUND_ID, mNotification);
        }
    }

    /**
     * Handles broadcasts for the three actions registered in init, updating the shared views from
     * each.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_player_status_changed".equals(intent.getAction())) {
                // 播放状态改变
                int playStatus = intent.getExtras().getInt("key_player_status");
                changeButtonStatus(playStatus);
            } else if ("action_player_audio_info".equals(intent.getAction())) {
                // 播放的音频改变
                Audio audio = ((Audio) intent.getExtras().getParcelable("key_audio"));
                // If audio is null or any step throws, the empty catch leaves the notification as
                // it was.
                try {
                    assert audio != null;
                    updateAudioInfo(audio.getNotificationBigImage(), audio.getNotificationSmallImage(), audio.getFirstTitle(), audio.getSecondTitle());
                } catch (Exception e) {
                }


            } else if ("action_player_fav_command".equals(intent.getAction())) {
                // 收藏状态改变
                int audio = intent.getIntExtra("id", 0);
                // The lookup is chosen by playtype from the last createPlayNotification, not by
                // anything in the broadcast.
                if (playtype == PlayConst.PLAY_TYPE_LIVE) {
                    setFavoriteLiveStatus(audio);
                } else {
                    setFavoriteStatus(audio);
                }
            }
        }
    }
}
