/*
 * Tracks the SDK's open screens in three last-in-first-out stacks of weak references behind one
 * shared instance: activities, dialog fragments and frame layouts. The push methods add a
 * reference. popActivity and popFrameLayout remove the newest entry whose object still exists, and
 * topDialogFragment only reads it. Each read first goes through top, which discards entries whose
 * object has been collected, so the caller gets a present reference or null. The public methods
 * synchronize on the instance, so two callers never change a stack at once.
 */
package com.galratro.core.manager;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Keeps the SDK's activities, notice dialogs and floating views, newest on top, as weak
 * references. Entries whose object is gone are dropped; an empty stack gives null.
 */
public class SdkActivityStackManager {
    private static final SdkActivityStackManager INSTANCE = new SdkActivityStackManager();
    private final Stack<WeakReference<Activity>> mActivities = new Stack<>();
    private final Stack<WeakReference<DialogFragment>> mDialogFragments = new Stack<>();
    private final Stack<WeakReference<FrameLayout>> mFrameLayouts = new Stack<>();

    public static SdkActivityStackManager getInstance() {
        return INSTANCE;
    }

    public synchronized void pushActivity(Activity activity) {
        mActivities.push(new WeakReference<>(activity));
    }

    public synchronized WeakReference<Activity> popActivity() {
        // top has already dropped collected entries, so the pop removes exactly the reference it
        // checked. On an empty stack this returns null instead of letting Stack.pop throw
        // EmptyStackException.
        return top(mActivities) == null ? null : mActivities.pop();
    }

    public synchronized void pushDialogFragment(DialogFragment dialogFragment) {
        mDialogFragments.push(new WeakReference<>(dialogFragment));
    }

    public synchronized WeakReference<DialogFragment> topDialogFragment() {
        return top(mDialogFragments);
    }

    public synchronized void pushFrameLayout(FrameLayout frameLayout) {
        mFrameLayouts.push(new WeakReference<>(frameLayout));
    }

    public synchronized WeakReference<FrameLayout> popFrameLayout() {
        return top(mFrameLayouts) == null ? null : mFrameLayouts.pop();
    }

    /**
     * Discards collected entries from the top down until it reaches a present one or the bottom.
     * Example: [A, gone, gone] with A at the bottom pops two entries and returns A's reference.
     * Collected entries lying below a present one stay until they reach the top.
     */
    private static <T> WeakReference<T> top(Stack<WeakReference<T>> stack) {
        while (!stack.isEmpty() && stack.peek().get() == null) {
            stack.pop();
        }
        return stack.isEmpty() ? null : stack.peek();
    }
}
