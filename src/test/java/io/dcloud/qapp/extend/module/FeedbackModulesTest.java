/*
 * Drives the prompt, router, notification and share modules through call() on the top page. It
 * then reads what Android did through Robolectric shadows: the latest toast or dialog, the posted
 * notification, or the started chooser intent. Answers come back in a Replies object, whose last()
 * and list show what the page was told. Every test uses the shared activity and top() page from
 * QuickAppModuleTest, and calls idle() to run posted work before it asserts.
 */
package io.dcloud.qapp.extend.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.QuickAppDispatchActivity;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.FileUtils;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;

/** system.prompt, system.notification and system.share called by a page. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackModulesTest extends QuickAppModuleTest {

    @Test
    public void promptShowsToastsDialogsAndMenusAndAnswersTheChoice() {
        call(top(), "system.prompt", "showToast", "{message:'已保存',duration:1}");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // A duration of 1 in the call must come out as Toast.LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        Replies replies = new Replies();
        // With two buttons, the second one ("否") is expected on the negative slot, and clicking it
        // answers index 1.
        call(top(), "system.prompt", "showDialog", "{title:'删除',message:'确定?',buttons:[{text:'是',color:'#ff0000'},{text:'否'}]}", replies);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("否", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The reply is posted rather than sent inside the click, so the looper runs for 100 ms
        // before the reply is read.
        idle(100);
        assertEquals(JSON.parseObject("{result:'success',data:{index:1}}"), replies.last());

        call(top(), "system.prompt", "showDialog", "{title:'删除',buttons:[{text:'是'}]}", replies);
        // Cancelling without pressing any button answers "cancel" rather than an index.
        ShadowAlertDialog.getLatestDialog().cancel();
        idle(100);
        assertEquals("cancel", replies.last().getString("result"));

        call(top(), "system.prompt", "showContextMenu", "{itemList:['复制','转发'],itemColor:'#0000ff'}", replies);
        // clickOnItem(1) picks the second entry, and the answer carries that index without needing
        // an idle.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(1, replies.last().getJSONObject("data").getIntValue("index"));
        // There are three replies so far: the dialog click, the dialog cancel and the menu pick.
        // The toast call passed no Replies.
        assertEquals(3, replies.list.size());

        // no itemList gives an empty menu
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        call(top(), "system.prompt", "showContextMenu", "{}", replies);
        // The identity check proves the empty call built a new dialog instead of reusing the
        // earlier menu.
        assertNotSame(menu, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPagesOpenDialogClosesWithThePage() {
        // Pushing a second page gives the dialog an owner page other than the first one, and
        // idle(400) lets the transition finish.
        call(top(), "system.router", "push", "{uri:'/Detail'}");
        idle(400);
        call(top(), "system.prompt", "showDialog", "{title:'x',buttons:[{text:'是'}]}", new Replies());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Going back closes the page that opened the dialog, and the dialog has to go with it.
        call(top(), "system.router", "back");
        idle(400);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationTapOpensTheAppAtItsUri() {
        call(top(), "system.notification", "show", "{contentTitle:'新消息',contentText:'你好',clickAction:{uri:'/Detail?id=2'}}", new Replies());
        // Index 0 is the only notification posted in this test.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("新消息", shadowOf(notification).getContentTitle().toString());
        // The tap intent is read out of the PendingIntent and must target QuickAppDispatchActivity
        // rather than a page directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(QuickAppDispatchActivity.class.getName(), tap.getComponent().getClassName());

        // Launching the dispatch activity with the saved intent shows the routing: it starts the
        // next activity with the app id and the click uri, query included.
        Activity dispatch = Robolectric.buildActivity(QuickAppDispatchActivity.class, tap).setup().get();
        Intent open = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(PKG, open.getStringExtra("appid"));
        assertEquals("/Detail?id=2", open.getStringExtra("uri"));
    }

    @Test
    public void shareSendsTextOrAnAppFileThroughTheChooser() throws Exception {
        Replies replies = new Replies();
        call(top(), "system.share", "share", "{type:'text/plain',data:'看看这个'}", replies);
        // Share goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("看看这个", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("success", replies.last().getString("result"));

        AppFileLocator locator = PageManager.getInstance().getPageResources(top());
        File picture = locator.resolveFile("internal://files/p.jpg");
        FileUtils.saveStream(new ByteArrayInputStream(new byte[]{1, 2, 3}), picture);
        call(top(), "system.share", "share", "{type:'image/jpeg',data:'internal://files/p.jpg'}", replies);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picture.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("success", replies.last().getString("result"));

        // A plain path that names no existing file answers error and starts no chooser at all.
        call(top(), "system.share", "share", "{type:'image/jpeg',data:'/missing.jpg'}", replies);
        assertEquals("error", replies.last().getString("result"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
