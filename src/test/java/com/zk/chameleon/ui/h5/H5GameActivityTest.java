/*
 * Robolectric tests of H5GameActivity. setUp builds and resumes the activity, and redirect() plays
 * a page redirect by calling the WebViewClient's shouldOverrideUrlLoading and then running the
 * posted tasks. A normal redirect keeps the WebView as the content root with AccountJsInterface
 * bound. A 404plus redirect hands over to the game's own activity, and back ends the process.
 */
package com.zk.chameleon.ui.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.advance;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.zk.chameleon.ui.js.AccountJsInterface;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    private H5GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(H5GameActivity.class).setup().get();
    }

    /** What the page's redirect does; Robolectric's WebView loads no pages. */
    private void redirect(String url) {
        WebView webView = activity.baseWebView;
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // advance(0) runs whatever the client posted to the main looper, so its effects are
        // visible to the asserts.
        advance(0);
    }

    @Test
    public void aRedirectShowsTheWebGameWithTheAccountBridge() {
        WebView webView = activity.baseWebView;
        // Before any redirect the WebView has loaded the link URL. After the redirect the game URL
        // is loaded and the page is reloaded once.
        assertEquals("https://link.example/r/game", shadowOf(webView).getLastLoadedUrl());
        redirect("https://game.example/play");
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(shadowOf(webView).getJavascriptInterface(AccountJsInterface.NAME) instanceof AccountJsInterface);
        assertEquals("https://game.example/play", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void a404plusRedirectOpensTheGamesOwnActivityAndFinishes() {
        redirect("https://link.example/404plus");
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Finishing also drops the baseWebView reference.
        assertNull(activity.baseWebView);
    }

    @Test
    public void backAsksTheChannelToExitAndTheProcessExits() {
        // The manager allows everything but turns System.exit into a SecurityException carrying
        // the status. The test therefore survives the exit and can check that the status was 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // Reached only if onBackPressed returned without exiting.
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager restores normal exits for later tests; the empty
            // checkPermission is what lets this call succeed.
            System.setSecurityManager(null);
        }
    }
}
