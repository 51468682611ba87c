/*
 * Robolectric tests of the launcher flow through ProtocolActivity. The activity asks StandInServer
 * for the agreement and shows ProtocolDialogV2 under the tag "ProtocolDialog" when needed. On
 * agreement it records "isAgree", then starts H5GameActivity and finishes. Writing server.data
 * "agreement" replaces the server's answer, and stopping the server tests the offline path. setUp
 * also clears MultiMethodLimiter's static counts, so per-process limits start from zero in each
 * test.
 */
package com.zk.xg.huawei.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.advance;
import static testing.Host.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.galratro.core.res.UIManager;
import com.zk.chameleon.channel.utils.MultiMethodLimiter;
import com.zk.chameleon.channel.utils.PreferenceUtil;
import com.zk.chameleon.ui.h5.H5GameActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.StandInServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MultiMethodLimiter.class, "sCounts")).clear();
    }

    @After
    public void tearDown() {
        Host.stopServer(server);
    }

    /**
     * Returns a controller that has not been created yet, so a test can change shadow state such
     * as isTaskRoot before onCreate runs.
     */
    private static ActivityController<ProtocolActivity> build() {
        return Robolectric.buildActivity(ProtocolActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), ProtocolActivity.class));
    }

    private static ProtocolDialogV2 agreement(Activity activity) {
        return (ProtocolDialogV2) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
    }

    private static TextView view(Activity activity, String id) {
        return agreement(activity).getView().findViewById(UIManager.getID(activity, id));
    }

    /**
     * The server's answer arrives off the main thread, so this polls for a started activity. It
     * then consumes that activity and checks that it is H5GameActivity and that ProtocolActivity
     * is finishing.
     */
    private static boolean goesOnToTheGame(Activity activity) throws InterruptedException {
        return waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null)
                && H5GameActivity.class.getName().equals(shadowOf(activity).getNextStartedActivity().getComponent().getClassName())
                && activity.isFinishing();
    }

    @Test
    public void firstLaunchShowsTheAgreementAndAgreeingGoesOnToTheGame() throws Exception {
        ProtocolActivity activity = build().setup().get();
        assertTrue(waitFor(() -> agreement(activity) != null && agreement(activity).getView() != null));
        assertEquals("用户协议与隐私政策", view(activity, "zk_protocol_title").getText().toString());
        assertTrue(view(activity, "zk_protocol_content").getText().toString().startsWith("欢迎来到游戏"));
        assertEquals("同意", view(activity, "zk_protocol_agree").getText().toString());
        view(activity, "zk_protocol_agree").performClick();
        assertTrue(PreferenceUtil.getBoolean(activity, "isAgree"));
        assertTrue(goesOnToTheGame(activity));
    }

    @Test
    public void disagreeAsksAgainWhereReviewGoesBackAndExitCloses() throws Exception {
        ProtocolActivity activity = build().setup().get();
        assertTrue(waitFor(() -> agreement(activity) != null && agreement(activity).getView() != null));
        // The first disagree swaps the content for a reminder, and agree there goes back to the
        // agreement with its "同意" button. A second disagree relabels the disagree button "退出游戏";
        // pressing it finishes the activity without storing isAgree.
        view(activity, "zk_protocol_disagree").performClick();
        assertEquals("您需要同意《用户协议》与《隐私政策》后才能进入游戏。", view(activity, "zk_protocol_content").getText().toString());
        view(activity, "zk_protocol_agree").performClick();
        assertEquals("同意", view(activity, "zk_protocol_agree").getText().toString());
        view(activity, "zk_protocol_disagree").performClick();
        assertEquals("退出游戏", view(activity, "zk_protocol_disagree").getText().toString());
        view(activity, "zk_protocol_disagree").performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceUtil.getBoolean(activity, "isAgree"));
    }

    @Test
    public void anAnswerWithoutShowOrWithoutRetOneGoesStraightOn() throws Exception {
        // An answer with ret 1 and show false, and an answer with only ret 0, both skip the
        // dialog.
        server.data.put("agreement", new JSONObject().put("ret", 1).put("data", new JSONObject().put("show", false)));
        ProtocolActivity activity = build().setup().get();
        assertTrue(goesOnToTheGame(activity));
        assertNull(agreement(activity));

        server.data.put("agreement", new JSONObject().put("ret", 0));
        assertTrue(goesOnToTheGame(build().setup().get()));
    }

    @Test
    public void withoutTheAgreementServerTheLaunchGoesStraightOn() throws Exception {
        // With the server down the request fails, and the launch carries on to the game.
        server.stop();
        ProtocolActivity activity = build().setup().get();
        assertTrue(goesOnToTheGame(activity));
        assertNull(agreement(activity));
    }

    @Test
    public void aLaterLaunchGoesOnAfterOneAndAHalfSecondsWithoutAsking() throws Exception {
        PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), "isAgree", true);
        ProtocolActivity activity = build().setup().get();
        // Once the user has agreed, the game starts 1,500 ms after launch. At 1,400 ms, even after
        // a real 300 ms pause for background threads and a looper run, nothing has started. The
        // next 100 ms reach 1,500 ms, and the game starts.
        advance(1_400);
        Thread.sleep(300);
        advance(0);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        advance(100);
        assertTrue(goesOnToTheGame(activity));
        assertNull(agreement(activity));
    }

    @Test
    public void aLauncherInstanceThatIsNotTheTaskRootFinishes() {
        ActivityController<ProtocolActivity> controller = build();
        // When a launcher-intent instance is not its task root, onCreate finishes it at once.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theHuaweiOaidIsStoredAndFetchedAtMostTwiceAProcess() throws Exception {
        // The OAID comes from the Settings.Global key pps_oaid. Each pass clears zkOaid and
        // launches again. The first two launches store "hw-oaid", and the third leaves it empty,
        // because the fetch runs at most twice per process.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "pps_oaid", "hw-oaid");
        PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), "isAgree", true);
        for (String expected : new String[]{"hw-oaid", "hw-oaid", ""}) {
            com.galratro.core.utils.PreferenceUtil.putString(RuntimeEnvironment.getApplication(), "zkOaid", "");
            build().setup();
            // The 1,500 ms advance plus a real pause lets the delayed start and the fetch finish
            // before the check.
            advance(1_500);
            Thread.sleep(300);
            assertEquals(expected, PreferenceUtil.getString(RuntimeEnvironment.getApplication(), "zkOaid"));
        }
    }
}
