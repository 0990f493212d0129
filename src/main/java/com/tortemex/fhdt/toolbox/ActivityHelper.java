/*
 * Static navigation helpers that build explicit Intents for the app's screens, fill them with
 * string-keyed extras the target screens read, and start them from a Context, Activity or
 * Fragment. Some helpers use startActivityForResult with the request-code constants declared here,
 * so the caller's onActivityResult must match on the same numbers. Helpers that start screens from
 * the application context add FLAG_ACTIVITY_NEW_TASK. Login-related helpers consult AccountHelper
 * before choosing between the login screen and the target, and logout clears local account state
 * and broadcasts the change. The photo helpers build a timestamped file path under the public
 * Pictures folder for camera output.
 */
package com.tortemex.fhdt.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanrivan.migumusiclist.MiguActivity1;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.AboutActivity;
import com.tortemex.fhdt.activity.BatchDownloadActivity;
import com.tortemex.fhdt.activity.BookMiguPayActivity;
import com.tortemex.fhdt.activity.CommentActivity;
import com.tortemex.fhdt.activity.DownloadActivity;
import com.tortemex.fhdt.activity.DownloadAudioActivity;
import com.tortemex.fhdt.activity.EditActivity;
import com.tortemex.fhdt.activity.EditUserDataActivity;
import com.tortemex.fhdt.activity.ExitTimerActivity;
import com.tortemex.fhdt.activity.FansActivity;
import com.tortemex.fhdt.activity.FavoriteActivity;
import com.tortemex.fhdt.activity.FeedbackActivity;
import com.tortemex.fhdt.activity.FollowActivity;
import com.tortemex.fhdt.activity.GetListenerActivity;
import com.tortemex.fhdt.activity.HotPlayActivity;
import com.tortemex.fhdt.activity.IfengLoginActivity;
import com.tortemex.fhdt.activity.ImageSelectActivity;
import com.tortemex.fhdt.activity.ListenDynamicActivity;
import com.tortemex.fhdt.activity.ListenHistoryActivity;
import com.tortemex.fhdt.activity.LiveActivity;
import com.tortemex.fhdt.activity.LoginActivity;
import com.tortemex.fhdt.activity.MainActivity;
import com.tortemex.fhdt.activity.MessageActivity;
import com.tortemex.fhdt.activity.MiGuDownloadActivity;
import com.tortemex.fhdt.activity.MyAudioActivity;
import com.tortemex.fhdt.activity.OtherPersonalPageActivity;
import com.tortemex.fhdt.activity.ProgramDetailActivity;
import com.tortemex.fhdt.activity.ProgramDetailBookActivity;
import com.tortemex.fhdt.activity.ProgramListActivity;
import com.tortemex.fhdt.activity.PublishActivty;
import com.tortemex.fhdt.activity.PublishAudioActivity;
import com.tortemex.fhdt.activity.RecommendActivity;
import com.tortemex.fhdt.activity.SearchActivity;
import com.tortemex.fhdt.activity.SettingActivity;
import com.tortemex.fhdt.activity.SettingStorageActivity;
import com.tortemex.fhdt.activity.ShareContentActivity;
import com.tortemex.fhdt.activity.SpecialActivity;
import com.tortemex.fhdt.activity.SpecialDetailActivity;
import com.tortemex.fhdt.activity.SpecialProgramActivity;
import com.tortemex.fhdt.activity.StreamChoiceActivity;
import com.tortemex.fhdt.activity.SubscribeActivity;
import com.tortemex.fhdt.activity.VideoPlayActivity;
import com.tortemex.fhdt.activity.WebViewActivity;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.service.DownloadPackageService;
import com.tortemex.fhdt.useraction.UserAction;
import com.tortemex.fhdthy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityHelper {
    /**
     * Request code for toEdit; because the fragment starts the activity, the result arrives in
     * that fragment's onActivityResult.
     */
    public static final int EDIT_CODE = 17;
    /**
     * Request code for toIfengLogin.
     */
    public static final int LOGIN_CODE = 18;
    /**
     * Request code for toSettingStorage.
     */
    public static final int STORAGE_CODE = 19;
    public static final String EDIT_CHANGED = "edit_changed";
    public static final String IS_CHANGE = "is_changed";
    public static final String EDIT_CONTENT = "edit_content";

    /**
     * Starts MainActivity with no flags or extras, unlike toMain, which clears the activities
     * above it and passes key_index.
     */
    public static void animToMain(Activity activity) {

        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        activity.startActivity(intent);
    }
    
    public static void toMiguDownload(Context context) {
    	Intent intent = new Intent(context,MiGuDownloadActivity.class);
    	context.startActivity(intent);
    }

    public static void toMain(Activity activity) {

        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task instead of
        // stacking another copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity reads key_index; this helper always passes 1.
        intent.putExtra("key_index", 1);
        activity.startActivity(intent);
    }

    /**
     * The fragment must be attached, since getActivity supplies the Context for the component.
     */
    public static void toEdit(Fragment fragment) {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), EditActivity.class);
        fragment.startActivityForResult(intent, EDIT_CODE);
    }

    /**
     * Logged out: opens the login screen. Logged in: asks for confirmation, and logout runs only
     * from the positive button; cancel just closes the dialog.
     */
    public static void loginToggle(final Activity activity) {

        if (!AccountHelper.isLogined()) {
            toLogin(activity);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.toast_title)
                    .setMessage(R.string.logout_message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout runs before the dialog is dismissed, while the activity
                            // passed in is still the broadcast sender.
                            logout(activity);
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Does nothing when an account is already logged in.
     */
    public static void login(Context context) {
        if (!AccountHelper.isLogined()) {
            toLogin(context);
        }
    }

    public static void toLogin(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public static void toSubscribe(Activity activity) {

    	Intent intent = new Intent(activity,SubscribeActivity.class);
    	activity.startActivity(intent);
    }

    public static void toDownload(Context context) {

        Intent intent = new Intent();
        intent.setClass(context, DownloadActivity.class);
        context.startActivity(intent);
    }

    /**
     * URL and title go in as plain extras; the RecordV goes in as a parcelable under key_recordv,
     * the same key most helpers here use.
     */
    public static void playVideo(Activity activity, String url, String videoTitle, RecordV recordv) {
        Intent intent = new Intent();
        intent.setClass(activity, VideoPlayActivity.class);
        intent.putExtra("key_video_url", url);
        intent.putExtra("key_video_title", videoTitle);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        // putExtras merges the bundle into the extras already set, so the URL and title are kept.
        intent.putExtras(b);
        activity.startActivity(intent);
    }

    public static void toSearch(Context context) {
        Intent intent = new Intent();

        intent.setClass(context, SearchActivity.class);
        // NEW_TASK lets this be called with a Context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void toIfengLogin(Activity activity) {
        Intent intent = new Intent();

        intent.setClass(activity, IfengLoginActivity.class);
        // The result comes back to the activity with LOGIN_CODE.
        activity.startActivityForResult(intent, LOGIN_CODE);
    }

    public static void toWebView(Activity activity, String title, String url, boolean isShare) {

        Intent intent = new Intent();
        // NO_USER_ACTION keeps the launching activity's onUserLeaveHint from being called as the
        // web screen comes forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEBVIEW_TITLE, title);
        intent.putExtra(WebViewActivity.WEBVIEW_URL, url);
        // The share flag is read back by WebViewActivity through its own WEBVIEW_SHARE key
        // constant.
        intent.putExtra(WebViewActivity.WEBVIEW_SHARE, isShare);
        activity.startActivity(intent);
    }

    /**
     * Resets both Const network-alert flags, cancels pending network work through UserAction, then
     * brings MainActivity forward with appExit=true; this method finishes no activity itself, so
     * MainActivity's handling of that extra does the rest.
     */
    public static void exit() {
        Const.playNetAlertAlready = false;
        Const.downloadNetAlertAlready = false;
        FMApplication application = FMApplication.getAppContext();
        UserAction.cancelAllNetwork();
        Intent intent = new Intent(application, MainActivity.class);
        // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
        // finishes every activity above MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("appExit", true);
        application.startActivity(intent);

    }

    public static void toListenHistory(Activity activity) {

        Intent intent = new Intent(activity, ListenHistoryActivity.class);
        activity.startActivity(intent);
    }

    public static void toListenDynamicActivity(Activity activity) {
        Intent intent = new Intent(activity, ListenDynamicActivity.class);
        activity.startActivity(intent);
    }

    public static void toProgramDetail(Context context, String programId, RecordV recordv) {

        // The program id is read back under the plain key id.
        Intent intent = new Intent(context, ProgramDetailActivity.class);
        intent.putExtra("id", programId);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        intent.putExtras(b);
        context.startActivity(intent);
    }
    /**
     * Type "1" opens ProgramDetailBookActivity; any other value, for example "2" or "", opens
     * ProgramDetailActivity. type must not be null, since equals is called on it.
     */
    public static void toProgramDetail(Context context, String programId, String type, RecordV recordv) {
    	// One bundle serves both branches, so both screens receive the RecordV under the same key.
    	Bundle b = new Bundle();
    	b.putParcelable("key_recordv", recordv);
    	if (type.equals("1")) {
    		Intent intent = new Intent(context, ProgramDetailBookActivity.class);
    		intent.putExtra("id", programId);
    		intent.putExtras(b);
    		context.startActivity(intent);
    	} else {
    		 Intent intent = new Intent(context, ProgramDetailActivity.class);
             intent.putExtra("id", programId);
             intent.putExtras(b);
             context.startActivity(intent);
    	}
       
    }
    
    /**
     * With no caller context, the application context starts the screen, which needs NEW_TASK; no
     * RecordV is passed on this path.
     */
    public static void toProgramDetail(String id) {
        FMApplication application = FMApplication.getAppContext();
        Intent intent = new Intent(application, ProgramDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("id", id);
        application.startActivity(intent);
    }

    public static void toFavoriteActivity(Activity activity) {
        Intent intent = new Intent(activity, FavoriteActivity.class);
        activity.startActivity(intent);
    }

    public static void toHotPlayActivity(Context context) {
        Intent intent = new Intent(context, HotPlayActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each argument goes in unchanged as its own extra; type is stored as an int, the rest as
     * strings.
     */
    public static void toShareContent(Context context, int type, String text, String url, String shareType, String imageUrl,
                                      String pTypes, String vId) {
        Intent intent = new Intent(context, ShareContentActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("share_type", shareType);
        intent.putExtra("url", url);
        intent.putExtra("share_content", text);
        intent.putExtra("ptype", pTypes);
        intent.putExtra("vid", vId);
        context.startActivity(intent);
    }

    /**
     * All values travel in one Bundle. key_show_programdetail is always true, channelId is stored
     * under key_type and discUrl under key_image_url, so the receiver must use these keys, not the
     * parameter names.
     */
    public static void toCommentActivity(Activity activity, String docurl, String docName, String programId, int audioId, String channelId,
                                         RecordV rv, String discUrl, String shareUrl,String programName,String playURl) {
        Intent intent = new Intent();
        intent.setClass(activity, CommentActivity.class);
        Bundle b = new Bundle();
        b.putString("key_doc_name", docName);
        b.putBoolean("key_show_programdetail", true);
        b.putString("key_doc_url", docurl);
        b.putString("key_programid", programId);
        b.putInt("key_audioid", audioId);
        b.putString("key_type", channelId);
        b.putParcelable("key_recordv", rv);
        b.putString("key_image_url", discUrl);
        b.putString("key_share_url", shareUrl);
        b.putString("key_program_name", programName);
        b.putString("key_play_url", playURl);

        intent.putExtras(b);
        activity.startActivity(intent);

    }

    /**
     * program_id is put as a long here, so DownloadAudioActivity must read it with getLongExtra;
     * toBatchDownload puts the same key as a String.
     */
    public static void toDownloadAudio(Context context, long  programId, String programName) {
        Intent intent = new Intent(context, DownloadAudioActivity.class);
        intent.putExtra("program_id", programId);
        intent.putExtra("program_name", programName);
        context.startActivity(intent);
    }

    /**
     * Passes only the RecordV; SpecialActivity receives no id.
     */
    public static void toSpecial(Context context, RecordV recordv) {
        Intent intent = new Intent(context, SpecialActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        intent.putExtras(b);
        context.startActivity(intent);
    }


    /**
     * Same extras as toSpecialProgram; only the target activity differs.
     */
    public static void toSpecialDetail(Context context, String id, RecordV recordv) {
        Intent intent = new Intent(context, SpecialDetailActivity.class);
        intent.putExtra("id", id);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    public static void toSpecialProgram(Context context, String id, RecordV recordv) {
        Intent intent = new Intent(context, SpecialProgramActivity.class);
        intent.putExtra("id", id);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * The url argument is stored under name, not under a url key.
     */
    public static void toProgramList(Context context, String id, String url,String type, RecordV recordv) {
        Intent intent = new Intent(context, ProgramListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", url);
        intent.putExtra("type",  type);
        
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", recordv);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * Same extras as toProgramList, but launches only when id, url and type are all non-null and
     * non-empty; otherwise the call is silently ignored.
     */
    public static void toCategory(Context context, String id, String url, String type, RecordV recordv) {
        if(!TextUtils.isEmpty(id)&&!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(type)){
            Intent intent = new Intent(context, ProgramListActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", url);
            intent.putExtra("type",  type);

            Bundle b = new Bundle();
            b.putParcelable("key_recordv", recordv);
            intent.putExtras(b);
            context.startActivity(intent);
        }

    }

    /**
     * Same guard and extras as toCategory, plus page=1.
     */
    public static void mainToCategory(Context context, String id, String url, String type, RecordV recordv) {
        if(!TextUtils.isEmpty(id)&&!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(type)){
            Intent intent = new Intent(context, ProgramListActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", url);
            intent.putExtra("type",  type);

            Bundle b = new Bundle();
            b.putParcelable("key_recordv", recordv);
            intent.putExtras(b);
            intent.putExtra("page",1);
            context.startActivity(intent);
        }

    }
    public static void toLive(Context context, RecordV record) {
        Intent intent = new Intent(context, LiveActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("key_recordv", record);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * type is stored under source_type.
     */
    public static void toRecommend(Context context, String id, String name,String type) {
        Intent intent = new Intent(context, RecommendActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("source_type", type);
        context.startActivity(intent);
    }

    /**
     * Order and logo are passed as strings next to the program id.
     */
    public static void toBatchDownload(Context context, String mProgramId,String mOrder,String logo) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra("program_id", mProgramId);
        intent.putExtra("program_order", mOrder);
        intent.putExtra("program_logo", logo);
        context.startActivity(intent);
    }

    /**
     * Opens BatchDownloadActivity with special_id and no program_id, unlike toBatchDownload.
     */
    public static void toBatchSpecialDownload(Context context, String mSpecialId) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.putExtra("special_id", mSpecialId);
        context.startActivity(intent);
    }

    public static void toExitTimer(Activity activity) {
        Intent intent = new Intent(activity, ExitTimerActivity.class);
        activity.startActivity(intent);
    }

    public static void toSetting(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    public static void toSettingStorage(Activity activity) {

        Intent intent = new Intent(activity, SettingStorageActivity.class);
        // The result comes back to the activity with STORAGE_CODE.
        activity.startActivityForResult(intent, STORAGE_CODE);
    }

    public static void toAbout(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Implicit broadcast with action exit_timer, sent from the application context; any receiver
     * registered for that action gets it.
     */
    public static void sendExitTimer() {
        Intent intent = new Intent();
        intent.setAction("exit_timer");
        FMApplication.getAppContext().sendBroadcast(intent);
    }

    public static void toFeedBack(Activity activity) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
    }

    public static void toMiGu(Activity activity) {
        // Intent construction is left entirely to MiguActivity1.getIntent.
        activity.startActivity(MiguActivity1.getIntent(activity, "100000002"));
    }

    /**
     * Opens BookMiguPayActivity, not the download screen opened by toMiguDownload.
     */
    public static void toMiGuDownload(Activity activity) {
        Intent intent = new Intent(activity,BookMiguPayActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Clears local state without waiting for the server: the logout request is queued, then user
     * data is saved, preferences cleared, the logout broadcast sent and the toast shown, whether
     * or not the request later succeeds.
     */
    public static void logout(Activity activity) {

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is only logged; nothing depends on it.
                Log.d("logout", " logout response = " + response);

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a no-connection toast; the local logout that follows
                // has already run.
                ToastTool.showDefaultNoConnectionError(FMApplication.getAppContext());
            }
        };
        //退出清空数据
        DictionaryUtils.getInstance().putInt(GetListenerActivity.FAMILIARFRIENDSNUM,0);
        // Both listener counters are reset to 0 so the next account does not see the previous
        // account's numbers.
        DictionaryUtils.getInstance().putInt(GetListenerActivity.FAMILIARFRIENDSNUMNEW,0);
        RequestTool.logout_610(listener, errorListener, "logout");
        // Comes before User.clearPreference, so getUserId is read before the preferences are
        // cleared.
        UserAction.addUserDataToLocal(AccountHelper.getUserId());
        User.clearPreference();
        // Receivers of update_login_state get logout=true.
        Intent intent = new Intent("update_login_state");
        intent.putExtra("logout", true);
        activity.sendBroadcast(intent);
        ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.logout_success);
        // Reset last, after the broadcast has gone out.
        DictionaryUtils.getInstance().putBoolean("login_sina", false);
    }

    public static void toDownloadIng(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DownloadActivity.class);
        intent.putExtra("currentPosition", 1);
        context.startActivity(intent);
    }

    public static void toMessage(Activity activity) {
        Intent intent = new Intent();

        intent.setClass(activity, MessageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The url argument is stored as programlogo.
     */
    public static void toPublishDetails(Activity activity, String userid, String pid, String pName, String url) {

        Intent intent = new Intent();

        intent.setClass(activity, PublishAudioActivity.class);
        intent.putExtra("userid", userid);
        intent.putExtra("programid", pid);
        intent.putExtra("programname", pName);
        intent.putExtra("programlogo", url);

        activity.startActivity(intent);
    }

    /**
     * Starts a service rather than an activity; the package URL goes under key_package_url.
     */
    public static void startDownloadPackage(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, DownloadPackageService.class);
        intent.putExtra("key_package_url", url);
        context.startService(intent);
    }

    /**
     * Logged-out users are sent to the login screen instead of the publish screen.
     */
    public static void toPublish(Activity activity) {
        if (!AccountHelper.isLogined())
            toLogin(activity);
        else {
            Intent intent = new Intent();
            intent.setClass(activity, PublishActivty.class);
            activity.startActivity(intent);
        }

    }

    public static void toFollowActivity(Activity activity, String userId, String title,String emptyText) {

        // Uses the same key_target_userid key as toFansActivity and toOtherPersonalPage.
        Intent intent = new Intent(activity, FollowActivity.class);

        intent.putExtra("key_target_userid", userId);
        intent.putExtra("key_title", title);
        intent.putExtra("", emptyText);
        activity.startActivity(intent);

    }
    public static void toOtherPersonalPage(Activity activity, String userId) {
        Intent intent = new Intent(activity, OtherPersonalPageActivity.class);
        intent.putExtra("key_target_userid", userId);
        activity.startActivity(intent);
    }
    public static void toGetListener(Activity activity) {
        Intent intent = new Intent(activity, GetListenerActivity.class);
        activity.startActivity(intent);
    }


    public static void toFansActivity(Activity activity, String userId, String  title,String emptyText) {

        // Takes the same extras as toFollowActivity; only the target activity differs.
        Intent intent = new Intent(activity, FansActivity.class);

        intent.putExtra("key_target_userid", userId);
        intent.putExtra("key_title", title);
        intent.putExtra("", emptyText);
        activity.startActivity(intent);
    }

    public static void toEditUserDataActivity(Activity activity, User user) {
        Intent intent = new Intent(activity, EditUserDataActivity.class);
        // This putExtra overload compiles only because User is Parcelable or Serializable.
        intent.putExtra("key_user", user);
        activity.startActivity(intent);
    }

    public static void choosePhoto(Activity activity,int requestCode) {
        Intent intent = new Intent(activity, ImageSelectActivity.class);
        // The picked result returns to the activity under the caller's requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the output Uri because, with EXTRA_OUTPUT set, the camera writes the image to that
     * file and the caller needs the path after the result. If the folder cannot be created the Uri
     * is null and the camera gets no output location.
     */
    public static Uri takeAPhoto(Activity activity,int requestCOde) {
        Uri mUri = getOutputImageFileUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        activity.startActivityForResult(intent, requestCOde);
        return mUri;
    }

    public static  Uri getOutputImageFileUri() {
        File file = getOutputImageFile();
        // Null when getOutputImageFile could not create the folder.
        return file == null ? null : Uri.fromFile(file);
    }

    public static  File getOutputImageFile() {
        // Folder ifengFM under the public Pictures directory, created on first use; if mkdirs
        // fails the method returns null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ifengFM");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Second-level timestamp, so two calls within the same second produce the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only the path is built here; the file itself is not created.
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }


    public static void toMyAudio(Activity activity) {
        Intent intent = new Intent(activity, MyAudioActivity.class);
        activity.startActivity(intent);
    }

    public static void toStreamChoiceActivity(Activity activity) {
        Intent intent = new Intent(activity,StreamChoiceActivity.class);
        activity.startActivity(intent);
    }

}
