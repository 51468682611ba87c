/*
 * Runs StandInServer for the whole session, points HttpUtil at it through a system property, and
 * opens the first screen for the chosen mode. It then steps through simulated time. Each step lets
 * the HTTP threads answer, idles the main looper, opens each started activity that names a
 * component, and prints the windows whose texts changed. Activities seen finishing are taken
 * through the rest of their lifecycle. The server and the property are cleaned up however the run
 * ends.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.galratro.core.notice.InvokeUi;
import com.zk.chameleon.channel.pa.PaActivity;
import com.zk.chameleon.channel.pa.PaInfo;
import com.zk.xg.huawei.httpserver.HttpUtil;
import com.zk.xg.huawei.ui.dialog.ProtocolActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StandInServer;
import testing.Host;

/**
 * The start: plays the Android host. Without properties it launches the app as the launcher
 * does; -Dnotice=FILE shows a JSON array of notice configs over the game; -Dpay=URL opens the
 * payment centre. It prints each screen that comes up and follows each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * controllers holds the activities this class drives through their lifecycle. activities also
     * holds the notice-mode game, which has no controller here, and serves only for naming
     * windows.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Keyed by the identity of a window's root view: printed keeps the last line printed for that
     * window, and shownAt keeps the step time when that line last changed.
     */
    private final Map<View, String> printed = new IdentityHashMap<>();
    private final Map<View, Long> shownAt = new IdentityHashMap<>();

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        // Set before anything opens, so requests made during setup already reach StandInServer.
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url());
        try {
            String notice = System.getProperty("notice");
            String pay = System.getProperty("pay");
            Intent intent;
            if (notice != null) {
                Activity game = Host.startGame("zk10001");
                activities.add(game);
                InvokeUi.startNotifications(game, new JSONArray(new String(Files.readAllBytes(Paths.get(notice)), "UTF-8")), "launch-token");
            } else if (pay != null) {
                PaInfo paInfo = new PaInfo();
                paInfo.setProduct_name("60 元宝");
                paInfo.setTotal_charge(600);
                paInfo.setOrder_no("launch-order-1");
                open(new Intent(RuntimeEnvironment.getApplication(), PaActivity.class)
                        .putExtra(PaActivity.PAY_INFO, paInfo).putExtra(PaActivity.PAY_URL, pay));
            } else {
                open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), ProtocolActivity.class));
            }
            // 160 steps of 250 ms each simulate 40 seconds. The real 20 ms sleep gives the server
            // and client threads time to run between steps.
            for (long now = 0; now < 40000; now += 250) {
                Thread.sleep(20); // lets the HTTP threads answer
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                // Drains every start queued during the step. Intents without a component, such as
                // links, are only printed.
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    System.out.println("-> starts " + intent);
                    if (intent.getComponent() != null) {
                        open(intent);
                    }
                }
                printScreens(now, notice != null);
            }
        } finally {
            server.stop();
            System.clearProperty(HttpUtil.SERVER_PROPERTY);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        // The component must name an Activity class on the classpath, or Class.forName throws.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        activities.add(controller.get());
        return controller.get();
    }

    /**
     * Prints each window whose texts changed. In notice mode it closes a notice dialog after 5 s
     * with the back key, as the user would, so the queue goes on.
     */
    private void printScreens(long now, boolean closeNotices) {
        for (ActivityController<? extends Activity> controller : controllers) {
            // The isDestroyed check keeps later steps from driving the same activity down a second
            // time.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                System.out.println("== " + controller.get().getClass().getSimpleName() + " finishes");
                controller.pause().stop().destroy();
            }
        }
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            String screen = label(root) + ": " + String.join(" | ", texts(root, new ArrayList<String>()));
            // Map.put returns the previous line, or null on first sight. A window therefore prints
            // when it first appears and again only when its texts change. shownAt restarts at that
            // point, which also guarantees it is set before the close check below reads it.
            if (!screen.equals(printed.put(root, screen))) {
                System.out.println("== " + screen);
                shownAt.put(root, now);
            }
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            // Only TYPE_APPLICATION windows, the default type for dialogs, are closed; activity
            // windows use TYPE_BASE_APPLICATION. For example, a dialog whose texts last changed at
            // step 1,000 gets the back key at step 6,000.
            if (closeNotices && type == WindowManager.LayoutParams.TYPE_APPLICATION && now - shownAt.get(root) >= 5000) {
                // Both press and release are sent, because a dialog acts on back when the key is
                // released after a tracked press.
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }

    private String label(View root) {
        for (Activity activity : activities) {
            // Names a window after the activity whose decor view it is, or after the
            // DialogFragment whose dialog owns it. Any other window is named "Dialog" if it is a
            // bare DecorView, or else by its root view's own class name.
            if (activity.getWindow().getDecorView() == root) {
                return activity.getClass().getSimpleName();
            }
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().getWindow().getDecorView() == root) {
                    return fragment.getClass().getSimpleName();
                }
            }
        }
        return root.getClass().getSimpleName().equals("DecorView") ? "Dialog" : root.getClass().getSimpleName();
    }

    private static List<String> texts(View view, List<String> out) {
        // Hidden views and everything under them are skipped. An empty TextView adds nothing, a
        // WebView is reported by its last loaded URL, and groups are walked depth-first in child
        // order.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            out.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
