package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galratro.core.usercenter.UserManager;
import com.zk.chameleon.channel.ZKChannelInterface;
import com.zk.chameleon.channel.ZKChannelUnionCallBack;
import com.zk.chameleon.channel.utils.PreferenceUtil;
import com.zk.xg.huawei.httpserver.HttpUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stub.GameActivity;
import stub.StandInServer;

/**
 * What the tests share: the stand-in server on loopback and the main looper's clock.
 */
public final class Host {

    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer();
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url());
        return server;
    }

    public static void stopServer(StandInServer server) {
        server.stop();
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
    }

    /** The game's activity with the user logged in, as the sign-in service leaves it, and the channel SDK set up. */
    public static Activity startGame(String unionUserId) {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        UserManager.getInstance().getUserInfo().setUnion_user_id(unionUserId);
        PreferenceUtil.putBoolean(game, "is_login", true);
        ZKChannelInterface.init(game, new ZKChannelUnionCallBack() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        return game;
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while other threads (HTTP, Fresco) work, until condition holds or 5 s pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
