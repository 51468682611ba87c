/*
 * Robolectric tests of PaActivity. open() starts it with a PaInfo and a page URL, and private
 * fields such as webView, loadingDialog and mPayInfo are read by reflection. WebViewClient
 * callbacks are invoked directly, because Robolectric's WebView loads no pages. The tests cover
 * the title and loading dialog, window size per orientation, how link schemes are routed, the
 * startapp hand-off, back navigation and payFromH5.
 */
package com.zk.chameleon.channel.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galratro.core.res.UIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaActivityTest {

    /**
     * setup() runs create, start and resume, so the first page load and the window sizing have
     * already happened when the controller is returned.
     */
    private static ActivityController<PaActivity> open(String url) {
        PaInfo paInfo = new PaInfo();
        paInfo.setProduct_name("60 元宝");
        paInfo.setAsync_callback_url("https://game.example/callback");
        return Robolectric.buildActivity(PaActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaActivity.class)
                .putExtra(PaActivity.PAY_INFO, paInfo).putExtra(PaActivity.PAY_URL, url)).setup();
    }

    private static WebView webView(PaActivity activity) {
        return ReflectionHelpers.getField(activity, "webView");
    }

    @Test
    public void theCentreShowsItsPageWithALoadingDialogUntilThePageFinishesAndReloadsOnANewIntent() {
        ActivityController<PaActivity> controller = open("https://pay.example/center");
        PaActivity activity = controller.get();
        TextView title = activity.findViewById(UIManager.getID(activity, "zk_new_main_iv_common_h5_tip_title"));
        assertEquals("支付中心", title.getText().toString());
        assertEquals("https://pay.example/center", shadowOf(webView(activity)).getLastLoadedUrl());
        // The loading dialog shows while the first page loads and is dismissed by onPageFinished;
        // after that, the title bar's parent has a background.
        Dialog loading = ReflectionHelpers.getField(activity, "loadingDialog");
        assertTrue(loading.isShowing());
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "https://pay.example/center");
        assertFalse(loading.isShowing());
        assertNotNull(((android.view.View) title.getParent()).getBackground());

        WebView first = webView(activity);
        // A new intent builds a new WebView instance and loads the new URL in it, instead of
        // reusing the old one.
        controller.newIntent(new Intent().putExtra(PaActivity.PAY_URL, "https://pay.example/second"));
        assertNotSame(first, webView(activity));
        assertEquals("https://pay.example/second", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theWindowIsSizedPerOrientation() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        WindowManager.LayoutParams portrait = open("https://pay.example/center").get().getWindow().getAttributes();
        // In portrait the window takes the full width and 70% of the height, at the bottom; for
        // example, a height of 1920 px gives 1344.
        assertEquals(dm.widthPixels, portrait.width);
        assertEquals((int) (dm.heightPixels * 0.7), portrait.height);
        assertEquals(Gravity.BOTTOM, portrait.gravity);

        // "+land" adds the landscape qualifier, which changes the display metrics, so they are
        // read again before the second open. In landscape the window is 75% wide and 86% high,
        // centred.
        RuntimeEnvironment.setQualifiers("+land");
        dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        WindowManager.LayoutParams landscape = open("https://pay.example/center").get().getWindow().getAttributes();
        assertEquals((int) (dm.widthPixels * 0.75), landscape.width);
        assertEquals((int) (dm.heightPixels * 0.86), landscape.height);
        assertEquals(Gravity.CENTER, landscape.gravity);
    }

    @Test
    public void httpStaysInThePageOtherSchemesGoToTheSystemAndAMissingAlipayIsToasted() {
        PaActivity activity = open("https://pay.example/center").get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false leaves the https link to the WebView. true means the activity handled the scheme
        // itself, here by starting a system activity with the weixin link as its data.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, as on
        // a device without Alipay; the activity answers that with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/pay"));
        assertEquals("请先安装支付宝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartappLinkOpensTheOutsideAppAndTheCentreClosesOnReturn() {
        // A URL containing startapp is sent to an outside activity at once. The centre stays open
        // until it is paused and resumed, as when the user comes back, and then it finishes.
        ActivityController<PaActivity> controller = open("https://pay.example/startapp?order=1");
        assertEquals("https://pay.example/startapp?order=1", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertFalse(controller.get().isFinishing());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backWalksTheWebHistoryAndStaysAtTheFirstPage() {
        PaActivity activity = open("https://pay.example/center").get();
        // While the page has history, back calls goBack once. At the first page back does nothing,
        // and the activity stays open.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payFromH5RecordsTheChoiceAndHandsPayPalParamsToPaManager() {
        PaActivity activity = open("https://pay.example/center").get();
        // A first argument of 30 selects paypal, stores the voucher, and stores the PayPal params
        // on the PaManager singleton; the callback comes from the PaInfo's async_callback_url. A
        // first argument of 10 selects alipay.
        activity.payFromH5(30, "{\"order\":\"pp-1\"}", "voucher-9");
        PaInfoV2 payInfo = ReflectionHelpers.getField(activity, "mPayInfo");
        assertEquals("paypal", ReflectionHelpers.getField(payInfo, "pay_type"));
        assertEquals("voucher-9", ReflectionHelpers.getField(payInfo, "voucher_id"));
        assertEquals("https://game.example/callback", ReflectionHelpers.getField(payInfo, "callback_url"));
        assertEquals("{\"order\":\"pp-1\"}", ReflectionHelpers.getField(PaManager.getInstance(), "mPayPalParams"));
        activity.payFromH5(10, "", "");
        // payInfo was read before the second call, so this passes only if the activity updates the
        // same PaInfoV2 object instead of replacing it.
        assertEquals("alipay", ReflectionHelpers.getField(payInfo, "pay_type"));
    }
}
