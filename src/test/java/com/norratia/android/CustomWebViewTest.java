/*
 * Tests CustomWebView inflated from norratia_main. It checks that loads reach the inner WebView,
 * that pull-to-refresh is driven by touches on that WebView, and that the view moves up when the
 * keyboard shrinks the visible area.
 */
package com.norratia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {
    private ViewGroup main;
    private CustomWebView view;
    private int refreshes = 0;

    @Before
    public void inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        main = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.norratia_main, null);
        activity.setContentView(main);
        shadowOf(Looper.getMainLooper()).idle();
        view = (CustomWebView) main.getChildAt(0);
    }

    private View touch(int action, float y) {
        view.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        // Returns the view with id 100, the bar shown while a pull is in progress, or null when
        // there is none.
        return view.findViewById(100);
    }

    @Test
    public void loadsReachTheWebView() {
        view.loadUrl("file:///android_asset/news.html");
        assertEquals("file:///android_asset/news.html", shadowOf(view.getWebView()).getLastLoadedUrl());
        view.loadData("<p>news</p>", "text/html", "utf-8");
        assertEquals("<p>news</p>", shadowOf(view.getWebView()).getLastLoadData().data);
    }

    @Test
    public void pullDownRefreshesOncePerPull() {
        // The view is not refreshable yet, so a touch shows no bar.
        assertNull(touch(MotionEvent.ACTION_DOWN, 100));
        touch(MotionEvent.ACTION_UP, 100);

        view.setIsRefreshable(true);
        view.addPullToRefreshListener(() -> refreshes++);
        view.addPullToRefreshListener(() -> refreshes += 10);
        // A pull must cover 30% of the view's height.
        float needed = view.getHeight() * 0.3f;
        View bar = touch(MotionEvent.ACTION_DOWN, 100);
        assertEquals(view.getResources().getColor(R.color.norratiaButtonActive, null),
                ((ColorDrawable) bar.getBackground()).getColor());
        touch(MotionEvent.ACTION_MOVE, 40);
        // One pixel short of that distance, counted from y 40, still shows the bar and refreshes
        // nothing.
        assertNotNull(touch(MotionEvent.ACTION_MOVE, 40 + needed - 1));
        assertEquals(0, refreshes);
        // Reaching the distance fires every listener once and removes the bar; moving further does
        // not fire again, so refreshes ends at 1 + 10 = 11.
        assertNull(touch(MotionEvent.ACTION_MOVE, 40 + needed));
        touch(MotionEvent.ACTION_MOVE, 40 + needed * 2);
        assertEquals(11, refreshes);

        touch(MotionEvent.ACTION_UP, 100);
        // After the pull ends, a new touch shows the bar again and lifting the finger removes it.
        assertNotNull(touch(MotionEvent.ACTION_DOWN, 100));
        assertNull(touch(MotionEvent.ACTION_UP, 100));
    }

    @Test
    public void keyboardMovesTheViewUp() {
        view.registerGlobalLayoutListener();
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int visible = frame.height() - 300;
        // Sets the display 300 pixels shorter than the visible frame, as a keyboard taking 300
        // pixels would.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible);
        view.getViewTreeObserver().dispatchOnGlobalLayout();

        // The view moves by visible minus main's bottom: a frame 1000 high with main's bottom at
        // 1000 gives visible 700 and a move of -300.
        assertEquals(visible - main.getBottom(), view.getTranslationY(), 0);
    }
}
