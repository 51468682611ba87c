/*
 * Robolectric tests of the in-game notices. Each test starts StandInServer, zeroes
 * NotificationLogic's mTimes and empties InvokeUi's sNotifications queue by reflection, then
 * launches a game for user "zk42". A config from notice() goes to
 * NotificationLogic.startNotification, or an array of configs goes to InvokeUi.startNotifications.
 * Host.advance then moves the main looper's clock so that delays, intervals and durations run out.
 * Dialogs are found by fragment tag (notify_tip for type 1, certify_tip for type 2, pic_tip for
 * type 3), and the type 4 bubble is found among the window roots. Reports and images arrive off
 * the main thread, so those checks poll with waitFor.
 */
package com.galratro.core.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.advance;
import static testing.Host.waitFor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galratro.core.res.UIManager;
import com.zk.chameleon.channel.utils.PreferenceUtil;

import java.lang.reflect.Proxy;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stub.GameActivity;
import stub.StandInServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Used as the value of every image field in the configs below.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGPwWR8ARwzIHACGcgpZjg9fWwAAAABJRU5ErkJggg==";
    private StandInServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // Both statics outlive a single test, so they are reset before the game starts. Otherwise
        // counts and queued notices left by an earlier test would change when and what shows.
        ReflectionHelpers.setStaticField(NotificationLogic.class, "mTimes", 0);
        ((Queue<?>) ReflectionHelpers.getStaticField(InvokeUi.class, "sNotifications")).clear();
        game = Host.startGame("zk42");
    }

    @After
    public void tearDown() {
        Host.stopServer(server);
    }

    /**
     * Defaults for one notice of the given type: no delay, one pop, pop_type 1, and redirect_type
     * 2 to the example link. JSONObject.put replaces an existing key, so a test changes a field by
     * chaining another put on the result.
     */
    private static JSONObject notice(int type) throws Exception {
        return new JSONObject().put("notice_id", 7).put("notice_type", type).put("content", "新服开启").put("bg_image", PNG)
                .put("pop_delay_time", 0).put("pop_interval", 1).put("pop_num", 1).put("pop_type", 1)
                .put("redirect_type", 2).put("redirect_link", "https://www.example.com/n").put("is_forbidden_screenshot", false);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) game.getFragmentManager().findFragmentByTag(tag);
    }

    private View view(DialogFragment dialog, String id) {
        return dialog.getView().findViewById(UIManager.getID(game, id));
    }

    /**
     * The bubble is a window of its own rather than a fragment, so it is looked up among all
     * window root views. A null result means no bubble is on screen.
     */
    private static TopBubbleView bubble() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof TopBubbleView) {
                return (TopBubbleView) view;
            }
        }
        return null;
    }

    private boolean secure(DialogFragment dialog) {
        return (dialog.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void textNoticeShowsAfterItsDelayAndIsReported() throws Exception {
        // With pop_delay_time 1 the dialog is absent at 59,000 ms and present at 60,000 ms, so the
        // delay is counted in minutes.
        new NotificationLogic().startNotification(game, notice(1).put("pop_delay_time", 1), "tok");
        advance(59_000);
        assertNull(dialog("notify_tip"));
        advance(1_000);
        assertTrue(dialog("notify_tip").getDialog().isShowing());
        assertEquals("新服开启", ((TextView) view(dialog("notify_tip"), "zk_notice_text")).getText().toString());
        // The report is sent from another thread, so the test polls until StandInServer holds one.
        // Event 1 marks a showing; event 2 marks a tap, as in the picture-and-text test.
        assertTrue(waitFor(() -> server.reports.size() == 1));
        assertEquals("{access_token=tok, event=1, notice_id=7, notice_type=1}", server.reports.get(0).toString());
    }

    @Test
    public void popTypeOneShowsOnceAndRepeatingStopsAtPopNumCountingLoggedOutTicks() throws Exception {
        // pop_type 1 shows only once. After three one-minute intervals the same fragment instance
        // is still on screen, so no new dialog replaced it despite pop_num 3.
        new NotificationLogic().startNotification(game, notice(1).put("pop_num", 3), "tok");
        advance(0);
        DialogFragment once = dialog("notify_tip");
        advance(3 * 60_000);
        assertSame(once, dialog("notify_tip"));

        // With pop_type 2 and pop_num 2, the tick at 0 ms falls while logged out and shows
        // nothing, but it still counts. The 60,000 ms tick is therefore the second and last
        // showing, and two more minutes leave the same instance in place.
        PreferenceUtil.putBoolean(game, "is_login", false);
        new NotificationLogic().startNotification(game, notice(2).put("pop_type", 2).put("pop_num", 2), "tok");
        advance(0);
        assertNull(dialog("certify_tip"));
        PreferenceUtil.putBoolean(game, "is_login", true);
        advance(60_000);
        DialogFragment second = dialog("certify_tip");
        assertNotNull(second);
        advance(2 * 60_000);
        assertSame(second, dialog("certify_tip"));
    }

    @Test
    public void pictureAndTextNoticeIsSecureAndItsTapIsReportedAndOpensTheLink() throws Exception {
        new NotificationLogic().startNotification(game, notice(2).put("is_forbidden_screenshot", true), "tok");
        advance(0);
        DialogFragment tip = dialog("certify_tip");
        assertTrue(secure(tip));
        assertEquals("新服开启", ((TextView) view(tip, "zk_notice_text")).getText().toString());
        // The image is set asynchronously, hence the poll before the tap.
        assertTrue(waitFor(() -> ((SimpleDraweeView) view(tip, "zk_notice_image")).getHierarchy().hasImage()));
        // A tap on the dialog's root view opens redirect_link and sends a second report whose
        // event is "2".
        tip.getView().performClick();
        assertEquals("https://www.example.com/n", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> server.reports.size() == 2));
        assertEquals("2", server.reports.get(1).get("event"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pictureNoticeShrinksToTheIconEnlargesOnItsTapAndItsCloseStartsTheNext() throws Exception {
        // This picture config adds switch_minimize 1 and the button images. It is queued ahead of
        // a text notice, which must wait until the picture is closed.
        JSONObject picture = notice(3).put("switch_minimize", 1).put("is_forbidden_screenshot", true)
                .put("close_btn_image_url", PNG).put("btn_image_url", PNG).put("minimize_image_url", PNG)
                .put("icon_length", 40).put("icon_height", 40);
        InvokeUi.startNotifications(game, new JSONArray().put(picture).put(notice(1)), "tok");
        advance(0);
        final DialogFragment enlarged = dialog("pic_tip");
        assertTrue(secure(enlarged));
        Point screen = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The enlarged image is 70% of the real screen width, truncated; a screen 720 px wide
        // gives 504.
        assertEquals((int) (screen.x * 0.7), view(enlarged, "zk_image_gif_tip").getLayoutParams().width);
        assertTrue(waitFor(() -> ((SimpleDraweeView) view(enlarged, "zk_image_gif_tip")).getHierarchy().hasImage()));
        view(enlarged, "zk_image_gif_tip").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

        // Shrinking replaces the dialog with a new pic_tip fragment. The icon form hides its close
        // button and is placed at the top left.
        view(enlarged, "zk_image_shrink_enlarge").performClick();
        advance(0);
        DialogFragment icon = dialog("pic_tip");
        assertNotSame(enlarged, icon);
        assertEquals(View.GONE, view(icon, "zk_new_iv_close").getVisibility());
        assertEquals(Gravity.LEFT | Gravity.TOP, icon.getDialog().getWindow().getAttributes().gravity);

        // Tapping the icon builds another instance with the close button visible again. The queued
        // text notice starts only when that close button is pressed, not on shrink or enlarge.
        view(icon, "zk_image_gif_tip").performClick();
        advance(0);
        DialogFragment again = dialog("pic_tip");
        assertNotSame(icon, again);
        assertEquals(View.VISIBLE, view(again, "zk_new_iv_close").getVisibility());
        assertNull(dialog("notify_tip"));
        view(again, "zk_new_iv_close").performClick();
        advance(0);
        assertTrue(dialog("notify_tip").getDialog().isShowing());
    }

    @Test
    public void bubbleShowsTheIdCopiesItAndHidesAfterThreeSecondsForTheNext() throws Exception {
        InvokeUi.startNotifications(game, new JSONArray().put(notice(4)).put(notice(1)), "tok");
        advance(0);
        // The bubble shows the user id that was passed to Host.startGame, and its copy button puts
        // the same text on the clipboard.
        TopBubbleView bubble = bubble();
        assertEquals("zk42", ((TextView) bubble.findViewById(UIManager.getID(game, "zk_userid_tv"))).getText().toString());
        bubble.findViewById(UIManager.getID(game, "zk_copy_tv")).performClick();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("zk42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The bubble lasts 3,000 ms. At 2,900 ms the next notice has not started; at 3,000 ms the
        // bubble is gone and the text notice shows.
        advance(2_900);
        assertNull(dialog("notify_tip"));
        advance(100);
        assertNull(bubble());
        assertTrue(dialog("notify_tip").getDialog().isShowing());
    }

    /** A game whose window manager refuses the bubble's window, as a closing game's does. */
    public static class RefusingGame extends GameActivity {
        @Override
        public WindowManager getWindowManager() {
            // Every call goes to the real window manager, except addView with a TopBubbleView,
            // which throws the BadTokenException a window manager raises for a window it refuses.
            WindowManager real = super.getWindowManager();
            return (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("addView") && args[0] instanceof TopBubbleView) {
                    throw new WindowManager.BadTokenException("refused");
                }
                return method.invoke(real, args);
            });
        }
    }

    @Test
    public void aBubbleThatCannotBeShownStartsTheNext() throws Exception {
        // Replaces the game from setUp so that the bubble's addView fails; the queue must still
        // move on to the text notice.
        game = Robolectric.buildActivity(RefusingGame.class).setup().get();
        InvokeUi.startNotifications(game, new JSONArray().put(notice(4)).put(notice(1)), "tok");
        advance(0);
        assertNull(bubble());
        assertTrue(dialog("notify_tip").getDialog().isShowing());
    }

    @Test
    public void textNoticeClosesAfterItsDurationAndStartsTheNext() throws Exception {
        // duration 3 closes the text notice at 3,000 ms, after which the queued type 2 notice
        // shows.
        InvokeUi.startNotifications(game, new JSONArray().put(notice(1).put("duration", 3)).put(notice(2)), "tok");
        advance(0);
        DialogFragment text = dialog("notify_tip");
        advance(3_000);
        // A dismissed DialogFragment may no longer hold its Dialog, so a null Dialog counts as
        // closed.
        assertFalse(text.getDialog() != null && text.getDialog().isShowing());
        assertTrue(dialog("certify_tip").getDialog().isShowing());
    }

    @Test
    public void aNewNoticeClosesTheDialogAndTheBubbleOnScreen() throws Exception {
        // Each new notice dismisses whatever is on screen. The bubble replaces the text dialog,
        // whose Dialog is then gone, and the type 2 notice then removes the bubble window.
        new NotificationLogic().startNotification(game, notice(1), "tok");
        advance(0);
        DialogFragment text = dialog("notify_tip");
        new NotificationLogic().startNotification(game, notice(4), "tok");
        advance(0);
        assertNull(text.getDialog());
        assertNotNull(bubble());
        new NotificationLogic().startNotification(game, notice(2), "tok");
        advance(0);
        assertNull(bubble());
        assertTrue(dialog("certify_tip").getDialog().isShowing());
    }
}
