/*
 * Drives the profile screens end to end against the stub server that ServerTest provides. Each
 * test sets up an account through UserSteps, launches a screen with AppHost, taps views by id and
 * picks up the activity each tap starts with AppHost.next(). Results go back to the opening screen
 * through UserSteps.returnResult. Asynchronous effects are awaited with AppHost.waitFor, which
 * takes a condition and a timeout in milliseconds. After each step the assertions read the local
 * account from AccountHelper or the received requests from StubServer.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTest {

    /** The Mine header opens the profile; the nickname is edited, a photo is taken, cropped and uploaded as the avatar. */
    @Test
    public void editNicknameAndAvatar() throws Exception {
        // The account must exist before MainActivity starts, because the header's login_name view
        // opens the profile of the logged-in user; the expected nickname 听友小明 comes from this
        // account.
        UserSteps.weibo();
        // AudioPlayService is registered as bindable before the launch, so a bind to it from the
        // launched screens can be served.
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        main.findViewById(R.id.login_name).performClick();
        EditUserDataActivity edit = (EditUserDataActivity) AppHost.next();
        TextView nickname = (TextView) edit.findViewById(R.id.tv_nickname);
        assertEquals("听友小明", nickname.getText().toString());

        edit.findViewById(R.id.rl_change_nickname).performClick();
        TextEditActivity text = (TextEditActivity) AppHost.next();
        ((EditText) text.findViewById(R.id.et_content)).setText(" 小明 同学 ");
        // The text typed just above has leading, trailing and inner spaces, and the assertions
        // below expect 小明同学, so saving removes every space, not only those at the ends.
        text.findViewById(R.id.actionbar_edit).performClick();
        // Once the editor's result reaches EditUserDataActivity, the nickname arrives in
        // AccountHelper asynchronously, hence the 10 second wait before the label is checked.
        UserSteps.returnResult(text, edit);
        assertTrue(AppHost.waitFor(() -> "小明同学".equals(AccountHelper.getNickName()), 10000));
        assertEquals("小明同学", nickname.getText().toString());

        edit.findViewById(R.id.rl_change_icon).performClick();
        ImageSelectActivity select = (ImageSelectActivity) AppHost.next();
        GridView grid = (GridView) select.findViewById(R.id.gridview_image_select);
        // A fresh view for position 0 is passed, so the click does not depend on the grid having
        // laid out its rows; the next lines show that this item starts a camera capture for
        // result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // the camera writes the photo where it was asked to
        ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 800 by 600 RGB JPEG is written to the path from EXTRA_OUTPUT before the result is
        // delivered, so the file already exists when the select screen reacts to RESULT_OK.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        // The data intent is null, so the screen can only find the photo through the EXTRA_OUTPUT
        // path.
        shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, null);
        UserSteps.returnResult(select, edit);
        // The crop screen is held as a plain Activity, and its done button is looked up by the
        // resource name btn_done rather than by an R.id constant.
        Activity crop = AppHost.next();
        // the crop screen takes "done" once it has loaded the photo
        View done = crop.findViewById(crop.getResources().getIdentifier("btn_done", "id", crop.getPackageName()));
        // The click is retried inside the wait, and && evaluates isFinishing only after a click
        // that a listener handled.
        assertTrue(AppHost.waitFor(() -> done.performClick() && crop.isFinishing(), 10000));
        UserSteps.returnResult(crop, edit);
        // cropped → ugc id → blocks to the upload server → status polled → the profile update with the hosted URL
        assertTrue(AppHost.waitFor(() -> AccountHelper.getLoginUser().getHeadImgUrl().contains("/ugc/"), 30000));
        // Reading the stub server's user data page checks the server's copy of the profile, not
        // only the local AccountHelper state.
        String user = UserSteps.get("http://fm.example/fm/read/fmd/android/10001/10001/getUserData_610.html");
        assertTrue(user, user.contains("\"nickName\":\"小明同学\"") && user.contains(AccountHelper.getLoginUser().getHeadImgUrl()));
    }

    /** An own account whose profile has no head image, and no stored logo, opens its profile too. */
    @Test
    public void profileWithoutHeadImage() {
        UserSteps.ownAccount("zhaoliu", "zl8888");
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        main.findViewById(R.id.login_name).performClick();
        EditUserDataActivity edit = (EditUserDataActivity) AppHost.next();
        // The nickname comes from the server profile, so a filled label shows the screen opened
        // despite the missing head image.
        assertEquals("赵六", ((TextView) edit.findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** The nickname editor: a non-ASCII character counts twice against the 20 limit; an empty nickname is refused. */
    @Test
    public void nicknameEditorRules() {
        User user = new User();
        user.setNickName("听友");
        user.setHeadImgUrl("http://fm.example/img/user/10001_100x100.png");
        // No account is set up; the User object is built locally and handed over in the key_user
        // extra.
        EditUserDataActivity edit = AppHost.launch(new Intent(AppHost.app(), EditUserDataActivity.class).putExtra("key_user", user));
        edit.findViewById(R.id.rl_change_nickname).performClick();
        TextEditActivity text = (TextEditActivity) AppHost.next();
        EditText field = (EditText) text.findViewById(R.id.et_content);
        assertEquals("听友", field.getText().toString());
        // Fourteen characters are typed, all non-ASCII, which counts as 28; the field keeps the
        // first ten, which count as 20.
        field.setText("一二三四五六七八九十十一十二");
        assertEquals("一二三四五六七八九十", field.getText().toString());
        // Ten ASCII letters count as 10 and six characters count as 12, for 22 in all; dropping
        // the last character leaves exactly 20.
        field.setText("abcdefghij一二三四五六");
        assertEquals("abcdefghij一二三四五", field.getText().toString());
        field.setText("");
        text.findViewById(R.id.actionbar_edit).performClick();
        assertEquals("昵称不能少于1个汉字或1个英文字符", ShadowToast.getTextOfLatestToast());
        // A refused save shows the toast and leaves the editor open.
        assertFalse(text.isFinishing());
    }

    /** A user with no introduction opens its editor and saves without typing: the placeholder is not sent as the introduction. */
    @Test
    public void emptyIntroductionKeepsPlaceholderOffServer() {
        User user = new User();
        user.setNickName("听友");
        EditUserDataActivity edit = AppHost.launch(new Intent(AppHost.app(), EditUserDataActivity.class).putExtra("key_user", user));
        edit.findViewById(R.id.rl_change_introduction).performClick();
        TextEditActivity text = (TextEditActivity) AppHost.next();
        // The request count is taken before saving, so the check below skips the requests that
        // were already sent.
        int sent = StubServer.get().requests().size();
        text.findViewById(R.id.actionbar_edit).performClick();
        UserSteps.returnResult(text, edit);
        // The wait is expected to time out, so this test always spends the full 3 seconds looking
        // for a userDataUpdate_610 request.
        assertFalse("no profile update sent", AppHost.waitFor(() -> StubServer.get().requests().stream()
                .skip(sent).anyMatch(r -> r.contains("userDataUpdate_610")), 3000));
    }
}
