/*
 * Base for the SDK's activities. Each one is registered with the activity stack when created, and
 * subclasses must implement three setup steps.
 */
package com.zk.chameleon.ui.base;

import android.app.Activity;
import android.os.Bundle;

import com.galratro.core.manager.SdkActivityStackManager;

/**
 * The SDK's activities: each is registered with SdkActivityStackManager.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. The stack holds the activity weakly, so it can be collected
        // without being removed.
        SdkActivityStackManager.getInstance().pushActivity(this);
    }

    /**
     * These are only declared here; each subclass decides when to call them and in what order.
     */
    protected abstract void initVariable();

    protected abstract void initView();

    protected abstract void initListener();
}
