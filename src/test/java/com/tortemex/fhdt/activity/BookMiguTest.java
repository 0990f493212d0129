/*
 * Walks the ordering screens with the stub server and the SDK's paid switch. nextReady launches
 * each screen the app started, waitInit waits out the SDK set-up, and dialogAfter reads the next
 * alert dialog as "title:message". Tests pass the last dialog seen, so that a reused dialog is not
 * taken for a new answer. Unpaid is the default, and the paid test sets it back in finally.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.cmsc.cmmusic.common.Sdk;
import com.lanrivan.migumusiclist.MiguPayMonth;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering through BookMiguPayActivity → BookMiguDetailActivity, and the pay screen with MiguPayMonth. */
@RunWith(RobolectricTestRunner.class)
public class BookMiguTest extends ServerTest {

    /**
     * Expected answer to a monthly order while unpaid, in dialogAfter's "title:message" form.
     */
    private static final String MONTH_FAILED = "10元包月:包月订购失败，请稍候再试！";

    /** The next screen the app started, launched; it must be of the expected class. */
    private static Activity nextReady(Class<?> expected) {
        // When nothing was started, a is null and the message reads "null".
        Activity a = AppHost.next();
        assertTrue(String.valueOf(a), expected.isInstance(a));
        return a;
    }

    /** The screen's SDK set-up (3 s on its own thread) has answered and closed its progress dialog. */
    private static void waitInit(Activity a) {
        // Reads the screen's private field named dialog, so the field name must not change. The
        // wait is up to 10 s of real time, and the toast is checked only after the dialog closes.
        ProgressDialog d = ReflectionHelpers.getField(a, "dialog");
        assertTrue(AppHost.waitFor(() -> !d.isShowing(), 10000));
        assertEquals("咪咕初始化成功！", ShadowToast.getTextOfLatestToast());
    }

    /** The latest dialog (not a progress dialog) shown after before, as "title:message". */
    private static String dialogAfter(AlertDialog before) {
        // ProgressDialog is an AlertDialog, so ShadowAlertDialog tracks it too, and it is skipped
        // here. Passing null accepts any dialog. The wait's result is ignored: after 15 s it
        // returns null if the latest is still before, or else whatever dialog is latest.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == before ? null : shadowOf(d).getTitle() + ":" + shadowOf(d).getMessage();
    }

    /** A program's batch download opens the order list; a one-time order reaches the SDK, answers unpaid, opens nothing. */
    @Test
    public void batchDownloadOrderAnswersUnpaid() {
        // The program screen binds the player service, so it is registered before the screen is
        // launched.
        AppHost.bindable(AudioPlayService.class);
        // Starts the program screen through the app; nextReady then launches it.
        ActivityHelper.toProgramDetail("1");
        Activity program = nextReady(ProgramDetailActivity.class);
        // The title arrives from the server asynchronously, so the test waits for it before
        // tapping download.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(program).contains("城南旧事"), 10000));
        program.findViewById(R.id.totaldownload).performClick();
        Activity pay = nextReady(BookMiguPayActivity.class);
        waitInit(pay);

        pay.findViewById(R.id.migu_pay_1).performClick();
        Activity detail = nextReady(BookMiguDetailActivity.class);
        String texts = AppHost.texts(detail);
        assertTrue(texts, texts.contains("欢迎订购乐享风潮1元 | 订购按次乐享风潮1元,可免费下载歌曲1首,赠送凤凰FM所有音频免费下载1天"));
        detail.findViewById(R.id.migu_book_sure).performClick();
        // Both the failure dialog and the toast carry the SDK's unpaid answer for a one-time
        // order.
        assertEquals("1元:按次订购失败，请稍候再试！", dialogAfter(null));
        assertEquals("rescode==300001,message=未完成支付", ShadowToast.getTextOfLatestToast());
        // Checked straight on the queue, without next, so a started screen would be seen here
        // without being launched.
        assertNull("nothing is unlocked", shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /** A monthly order opens the song list only on the SDK's success (a test's own call) and says so once ordered. */
    @Test
    public void monthlyOrderOpensSongListOnlyWhenPaid() {
        // Launched directly, and the SDK set-up is not waited for before the monthly button is
        // tapped.
        AppHost.launch(new Intent(AppHost.app(), BookMiguPayActivity.class)).findViewById(R.id.migu_paya_10).performClick();
        Activity detail = nextReady(BookMiguDetailActivity.class);
        String texts = AppHost.texts(detail);
        assertTrue(texts, texts.contains("欢迎订购乐享风潮10元包 | 订购包月乐享风潮10元包,可免费下载歌曲15首"));
        detail.findViewById(R.id.migu_book_sure).performClick();
        // failed is kept as the "before" dialog for the paid attempt below.
        assertEquals(MONTH_FAILED, dialogAfter(null));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets delayed messages posted by the dialog's button run before the queue is checked.
        AppHost.idleFor(100);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // The paid switch is static and outlives this test in the shared class loader, so finally
        // sets it back to unpaid.
        Sdk.setPaid(true);
        try {
            detail.findViewById(R.id.migu_book_sure).performClick();
            assertEquals("10元包月:包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！", dialogAfter(failed));
            AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
            ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idleFor(100);
            // The song list opens only after the success dialog's OK is tapped.
            Activity list = nextReady(BookMiguListMusicActivity.class);
            assertEquals("698039020020006676", list.getIntent().getStringExtra("id"));
            ListView songs = (ListView) list.findViewById(R.id.lv_music);
            // The 11 songs come from the server, so the wait runs until the adapter has all of
            // them.
            assertTrue(AppHost.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 11, 15000));
            assertTrue(AppHost.texts(list), AppHost.texts(list).startsWith("昨夜的雨 | 姚贝娜"));

            // A third order on the same screen, now already paid, must give the "already ordered"
            // answer rather than a second success.
            detail.findViewById(R.id.migu_book_sure).performClick();
            assertEquals("10元包月:您已开通包月业务，请勿重复操作！", dialogAfter(ok));
        } finally {
            Sdk.setPaid(false);
        }
    }

    /** The pay screen's buttons open MiguPayMonth; a confirmed monthly or one-time order answers unpaid. */
    @Test
    public void payScreenOrdersAnswerUnpaid() {
        // Fully qualified because this package has its own MainActivity, the one BrowseSteps.main
        // launches.
        com.tortemex.fhdt.MainActivity screen = AppHost.launch(new Intent(AppHost.app(), com.tortemex.fhdt.MainActivity.class));
        screen.findViewById(R.id.hello_btn).performClick();
        Activity month = nextReady(MiguPayMonth.class);
        assertTrue(AppHost.texts(month), AppHost.texts(month).contains("资费30元/月"));
        waitInit(month);
        month.findViewById(R.id.migu_book_sure).performClick();
        // Each order first asks for confirmation; the SDK is called only after its positive
        // button.
        assertEquals("确认订购:您确定要订购该业务吗？", dialogAfter(null));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("30元包月:包月订购失败，请稍候再试！", dialogAfter(confirm));
        // Remembered so that the one-time order's dialogs are told apart from this last monthly
        // answer.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();

        screen.findViewById(R.id.hello_btn1).performClick();
        Activity once = nextReady(MiguPayMonth.class);
        assertTrue(AppHost.texts(once), AppHost.texts(once).contains("资费0.01元。"));
        once.findViewById(R.id.migu_book_sure).performClick();
        assertEquals("确认订购:您确定要订购该业务吗？", dialogAfter(last));
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("0.01元:按次订购失败，请稍候再试！", dialogAfter(confirm));
    }
}
