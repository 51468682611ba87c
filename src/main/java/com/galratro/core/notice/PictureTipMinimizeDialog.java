/*
 * Shows a picture notice as a dialog in one of two forms: an enlarged picture centred on screen,
 * or a small icon at a configured position that can be dragged. show must be called before the
 * dialog is displayed, because onCreateView reads the state, image data, icon geometry and flags
 * that show stores from the JSON object. onCreateView wires the close, shrink and picture clicks.
 * prepareLoadText then sizes the window through setImagePosition, and loadImage hands the picture
 * to Fresco. Switching forms does not happen in place: a click sets isEnlargeState, reports it
 * through the UnionCallBack and dismisses the dialog.
 */
package com.galratro.core.notice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.galratro.core.interfaces.UnionCallBack;
import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;
import com.galratro.core.utils.LogUtil;

import org.json.JSONObject;

public class PictureTipMinimizeDialog extends DialogFragment {

    public Context mContext;

    public View rootView;

    private String mPicUrl;
    private String mMinimizeImageUrl;
    private String mMiniBtnImageUrl;

    private String mCloseBtnImageUrl;
    private String mRedirectLinkUrl;
    private int mRedirectType;

    /**
     * Read from screen_orientation; the drag code uses the value 1 to choose a different offset
     * for the window.
     */
    private int mScreenOrientation;

    private boolean mIsForbiddenScreenshot;
    /**
     * True for the enlarged picture and false for the draggable icon. show sets it, and the shrink
     * and icon clicks flip it before they dismiss the dialog.
     */
    private boolean isEnlargeState;
    private SimpleDraweeView mIvFloatLogo;
    private ImageView shrinkEnlargeImg, zk_new_iv_close;

    private UnionCallBack mUnionCallBack;
    private RelativeLayout rl_close_mini;
    private FrameLayout fl_pic_tip;

    /**
     * mTouchStartX and mTouchStartY hold the touch point inside the icon at ACTION_DOWN, while
     * mStartX and mStartY hold the raw screen point used to tell a tap from a drag.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private float mStartX;
    private float mStartY;

    private WindowManager.LayoutParams mWmParams;

    /**
     * Icon geometry from the JSON object. The position becomes the window's x and y in pixels,
     * while length and height are passed to setImagePosition as dp and also used as offsets by the
     * drag code.
     */
    private int mIconPositionY;
    private int mIconPositionX;
    private int mIconLength;
    private int mIconHeight;

    /**
     * The real display size in pixels, system bars included, captured in onCreateView; the
     * enlarged size is 70% of it.
     */
    private int measureWidth;
    private int measureHeight;

    /**
     * Read from switch_minimize. A value of 1 turns on switching between icon and picture: the
     * window becomes non-focusable, outside touches stop cancelling it, and the close and shrink
     * buttons appear in the enlarged state.
     */
    private int mSwitchMinimize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mWmParams = new WindowManager.LayoutParams();
        // Top-left gravity makes the window's x and y offsets from the screen's top-left corner,
        // which the icon position and the drag code rely on. Centred gravity keeps the enlarged
        // picture in the middle with x and y of 0.
        if (!isEnlargeState)
            getDialog().getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
        else
            getDialog().getWindow().setGravity(Gravity.CENTER);

        LogUtil.d("===picturetip", "isEnlargeState：" + isEnlargeState);

        // Screenshots are blocked only for the enlarged picture. The assignment replaces the
        // window flags with FLAG_SECURE alone; FLAG_NOT_FOCUSABLE, when needed, is added after
        // this.
        if (mIsForbiddenScreenshot && isEnlargeState) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.flags = WindowManager.LayoutParams.FLAG_SECURE;
            getDialog().getWindow().setAttributes(lp);
        }

        // Requested here, before the dialog's content is set, as Android requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // With switching on, FLAG_NOT_FOCUSABLE leaves key input and focus with the activity
        // behind. Outside touches no longer cancel the dialog, so it stays until a button or click
        // dismisses it.
        if (mSwitchMinimize == 1) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getDialog().setCanceledOnTouchOutside(false);
        }
        // getRealSize includes the status and navigation bars, for example 1080 by 2400 on such a
        // phone.
        Point outSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(outSize);
        measureWidth = outSize.x;
        measureHeight = outSize.y;
        mWmParams.x = measureWidth;
        mWmParams.y = measureHeight;

        mContext = getActivity();
        rootView = inflater.inflate(UIManager.getLayout(mContext, "zk_newui_user_picture_minimize_tip"), container, false);
        zk_new_iv_close = rootView.findViewById(UIManager.getID(mContext, "zk_new_iv_close"));
        shrinkEnlargeImg = rootView.findViewById(UIManager.getID(mContext, "zk_image_shrink_enlarge"));
        rl_close_mini = rootView.findViewById(UIManager.getID(mContext, "rl_close_mini"));
        fl_pic_tip = rootView.findViewById(UIManager.getID(mContext, "fl_pic_tip"));
        mIvFloatLogo = rootView.findViewById(UIManager.getID(mContext, "zk_image_gif_tip"));
        hierarchy = mIvFloatLogo.getHierarchy();

        SdkActivityStackManager.getInstance().pushDialogFragment(this);

        // The two buttons are made visible only for the enlarged picture with switching on; in
        // every other case they keep the visibility the layout gives them.
        if (isEnlargeState && mSwitchMinimize == 1) {
            zk_new_iv_close.setVisibility(View.VISIBLE);
            shrinkEnlargeImg.setVisibility(View.VISIBLE);
        }
        // Close ends this notice without calling the callback: the next notification is started
        // and the dialog dismissed.
        zk_new_iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvokeUi.startNextNotification();
                dismiss();
            }
        });

        // Shrink reports false through the callback, then dismisses. With switching on,
        // onDestroyView does not start the next notification on this path.
        shrinkEnlargeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEnlargeState = false;
                if (mUnionCallBack != null) {
                    mUnionCallBack.onSuccess(isEnlargeState);
                }
                dismiss();
            }
        });

        // Only the icon can be dragged; the enlarged picture keeps its centred window.
        if (!isEnlargeState) {
            setupTouchListener();
        }

        // close_btn_image_url holds Base64-encoded image bytes, not a link. Bad Base64 makes
        // decode throw IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null, which leaves the button without an image.
        byte[] decodedString = Base64.decode(mCloseBtnImageUrl, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        zk_new_iv_close.setImageBitmap(decodedByte);

        byte[] decodeShrinkString = Base64.decode(mMiniBtnImageUrl, Base64.DEFAULT);
        Bitmap shrinkDecodeByte = BitmapFactory.decodeByteArray(decodeShrinkString, 0, decodeShrinkString.length);
        shrinkEnlargeImg.setImageBitmap(shrinkDecodeByte);

        SdkActivityStackManager.getInstance().pushDialogFragment(this);
        // prepareLoadLink needs mIvFloatLogo, which was found above. prepareLoadText then sizes
        // the window and starts the image load.
        prepareLoadLink(mRedirectLinkUrl, mRedirectType);
        prepareLoadText(mPicUrl);
        return rootView;
    }

    /**
     * Each ACTION_MOVE moves the dialog window by rewriting its x and y: the raw finger point
     * minus the grip point inside the icon, then shifted by icon-size offsets. In orientation 1
     * with a 60 by 60 icon, a finger at raw (500, 800) gripping at (20, 30) gives x = 480 - 120 =
     * 360 and y = 770 - 120 = 650. In any other orientation the same touch gives x = 480 and y =
     * 770 - 180 = 590.
     */
    private void setupTouchListener() {
        mIvFloatLogo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                Window window = getDialog().getWindow();
                if (window == null) {
                    return false;
                }

                WindowManager.LayoutParams wmParams = window.getAttributes();

                int[] location = new int[2];
                mIvFloatLogo.getLocationOnScreen(location);
                int imageX = location[0];
                int imageY = location[1];

                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN is what lets the listener receive the MOVE and
                    // UP events that follow.
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // treat a near-stationary touch as a click
                        if (Math.abs(event.getRawX() - mStartX) < 3 && Math.abs(event.getRawY() - mStartY) < 3) {
                            // Consuming every event stops the view's own click detection, so
                            // performClick is the only way the listener set by prepareLoadLink
                            // runs.
                            view.performClick();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (mScreenOrientation == 1) {
                            wmParams.x = (int) (x - mTouchStartX) - mIconLength * 2;
                            wmParams.y = (int) (y - mTouchStartY) - mIconHeight * 2;
                        } else {
                            wmParams.x = (int) (x - mTouchStartX);
                            wmParams.y = (int) (y - mTouchStartY) - mIconHeight * 3;
                        }
                        window.setAttributes(wmParams);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Clamps x and y so that at most half the view can leave the screen on any side. For example,
     * on a 1080 px wide screen with a 200 px wide view, x must stay between -100 and 980, so an x
     * of 1050 becomes 980.
     */
    private void ensureWithinScreenBounds(WindowManager.LayoutParams params, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int maxX = displayMetrics.widthPixels - view.getWidth() / 2;
        int maxY = displayMetrics.heightPixels - view.getHeight() / 2;

        int minX = -view.getWidth() / 2;
        int minY = -view.getHeight() / 2;

        params.x = Math.max(minX, Math.min(params.x, maxX));
        params.y = Math.max(minY, Math.min(params.y, maxY));
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("===picturetip", "onStart");
    }

    /**
     * Hides the status and navigation bars on the given activity in sticky immersive mode, where a
     * swipe shows them only briefly. From Android P the window is also set to lay out into
     * short-edge cutouts.
     */
    protected void hideBottomUIMenu(Activity activity) {
        //隐藏虚拟按键，并且全屏
        View v = activity.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        v.setSystemUiVisibility(uiOptions);

        //for new api versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * In the enlarged state, 70% of the real screen size is passed as the size, in dp, so that
     * dpToPx gives it back in pixels. For example, a 1080 px width at density 2 gives 378 dp, 756 px.
     */
    public void prepareLoadText(String url) {
        if (isEnlargeState) {
            float density = getResources().getDisplayMetrics().density;
            setImagePosition(true, 0, 0, (int) (measureWidth * 0.7 / density), (int) (measureHeight * 0.7 / density));
        } else {
            setImagePosition(false, mIconPositionX, mIconPositionY, mIconLength, mIconHeight);
        }
    }

    /**
     * x and y are the window's position. dpWidth and dpHeight pass through dpToPx and size both
     * the image view and the window. The image source follows the field isEnlargeState; the
     * enlarged argument is not read.
     */
    private void setImagePosition(boolean enlarged, int x, int y, int dpWidth, int dpHeight) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
        layoutParams.width = dpToPx(dpWidth);
        layoutParams.height = dpToPx(dpHeight);
        mIvFloatLogo.setLayoutParams(layoutParams);
        LogUtil.d("===picturetip", "setImagePosition");
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = x;
        params.y = y;
        params.height = dpToPx(dpHeight);
        params.width = dpToPx(dpWidth);
        window.setAttributes(params);

        if (isEnlargeState) {
            loadImage(mIvFloatLogo, mPicUrl);
        } else {
            loadImage(mIvFloatLogo, "data:image/png;base64," + mMinimizeImageUrl);
        }
    }

    /* 使用DisplayMetrics类得到dp与px的转换*/
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    GenericDraweeHierarchy hierarchy;

    /**
     * If the view has no width yet, one layout listener waits for the next layout pass, removes
     * itself so it runs once, and retries. If the width is still 0 then, nothing loads and no
     * further retry is made. Otherwise the URI, here always a data URI built from Base64 content,
     * goes to a Fresco controller with animations playing on their own.
     */
    public static void loadImage(final SimpleDraweeView imageView, final String image) {
        if (image == null)
            return;
        LogUtil.d("===picturetip", "loadImage");
        final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        final int viewWidth = imageView.getWidth();
        final int viewHeight = imageView.getHeight();

        if (viewWidth == 0) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            if (imageView.getWidth() == 0)
                                return;
                            loadImage(imageView, image);
                        }
                    });
            return;
        }

        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                if (imageInfo == null)
                    return;
                int imageInfoHeight = imageInfo.getHeight();
                int imageInfoWidth = imageInfo.getWidth();

                // viewWidth and viewHeight are the sizes captured when the load started. For a
                // wide view, width follows the view height and height follows the view width, both
                // by the image's aspect ratio: a 400 by 200 view with a 300 by 600 image gives
                // width 300*200/600 = 100 and height 400*600/300 = 800. For any other view, width
                // stays the same and height follows the aspect: a 200 by 400 view with the same
                // image gives 200 by 400.
                if (viewWidth > viewHeight) {
                    layoutParams.width = (int) ((float) (imageInfoWidth * viewHeight) / (float) imageInfoHeight);
                    layoutParams.height = (int) ((float) (viewWidth * imageInfoHeight) / (float) imageInfoWidth);

                } else {
                    layoutParams.width = imageView.getWidth();
                    layoutParams.height = (int) ((float) (viewWidth * imageInfoHeight) / (float) imageInfoWidth);
                }
                imageView.setLayoutParams(layoutParams);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
            }
        };

        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true);
        controller.setUri(Uri.parse(image));
        imageView.setController(controller.build());
    }

    /**
     * Runs on every dismiss. Only an enlarged picture with switching off starts the next
     * notification here; with switching on, what follows comes from the close button or the
     * callback.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.d("===picturetip", "onDestroy");
        if (isEnlargeState && mSwitchMinimize != 1) {
            InvokeUi.startNextNotification();
        }
    }

    /**
     * Sets the picture's click action. An empty url stops the click before anything else,
     * including the switch to the enlarged form and the report; any other click is reported with
     * code 2. With switching on, a click on the icon flips to enlarged, reports true and
     * dismisses. In every other case, redirect type 2 or 3 opens the url with ACTION_VIEW, and any
     * other type does nothing.
     */
    private void prepareLoadLink(final String url, final int redirect_type) {
        if (mIvFloatLogo != null) {
            mIvFloatLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.d("===picturetip", "url:" + url);
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    InvokeUi.reportevent(2);
                    if (mSwitchMinimize == 1 && !isEnlargeState) {
                        isEnlargeState = true;
                        LogUtil.d("===picturetip", "点击小图标:");
                        if (mUnionCallBack != null) {
                            mUnionCallBack.onSuccess(isEnlargeState);
                        }
                        dismiss();
                    } else {
                        if (redirect_type == 2 || redirect_type == 3) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only stores settings and neither creates nor shows the window, so it must be called before
     * the fragment is shown. content is Base64 image data turned into a data URI. Missing keys
     * fall back to the defaults of optBoolean (false) and optInt (0). A null jsonObject throws on
     * the first read and is caught below, which leaves every value from it at its default.
     */
    public void show(boolean isEnlargeState, String title, String content, String pic_size, String url, int redirect_type, JSONObject jsonObject) {
        this.isEnlargeState = isEnlargeState;
        this.mPicUrl = "data:image/png;base64," + content;
        this.mRedirectLinkUrl = url;
        this.mRedirectType = redirect_type;
        try {
            mIsForbiddenScreenshot = jsonObject.optBoolean("is_forbidden_screenshot");
            mSwitchMinimize = jsonObject.optInt("switch_minimize");
            mMiniBtnImageUrl = jsonObject.optString("btn_image_url");
            //关闭按钮图片
            mCloseBtnImageUrl = jsonObject.optString("close_btn_image_url");
            mMinimizeImageUrl = jsonObject.optString("minimize_image_url");
            mScreenOrientation = jsonObject.optInt("screen_orientation");
            LogUtil.d("===picturetip", "mMinimizeImageUrl:" + mMinimizeImageUrl);
            LogUtil.d("===picturetip", "mPicUrl:" + mPicUrl);
            mIconLength = jsonObject.optInt("icon_length");
            mIconHeight = jsonObject.optInt("icon_height");
            mIconPositionX = jsonObject.optInt("icon_position_x");
            mIconPositionY = jsonObject.optInt("icon_position_y");
            LogUtil.d("===picturetip", "data:"
                    + "mSwitchMinimize_" + mSwitchMinimize + "_"
                    + "mIconLength_" + mIconLength + "_"
                    + "mIconHeight_" + mIconHeight + "_"
                    + "mIconPositionX_" + mIconPositionX + "_"
                    + "mIconPositionY_" + mIconPositionY + "_"
                    + "mmScreenOrientation_" + mScreenOrientation + "_"
                    + "mIsForbiddenScreenshot_" + mIsForbiddenScreenshot + "_"
                    + "isEnlargeState_" + isEnlargeState);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("===picturetip", "err:" + e.getMessage());
        }
    }

    /**
     * The callback receives the new enlarged state, true after an icon click and false after
     * shrink, and each is followed by dismiss.
     */
    public void setCallBack(UnionCallBack<Boolean> callBack) {
        this.mUnionCallBack = callBack;
    }
}
