/*
 * Wraps a WebView in a RelativeLayout to add pull-to-refresh and a shift that keeps content above
 * the on-screen keyboard. The inner WebView fills the container and gets a touch listener. When
 * refreshing is enabled, that listener grows a bar at the top as the user drags down from the top
 * of the page. It calls the registered listeners once the drag covers a set fraction of the
 * container height. registerGlobalLayoutListener, called separately, translates the whole view
 * when the visible window height changes; the other public methods pass straight to the WebView.
 */
package com.norratia.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

public class CustomWebView extends RelativeLayout {
  private WebView webView;
  private int lastVisibleHeight = -1;
  private ViewGroup.LayoutParams originalLayoutParams = null;
  interface PullToRefreshListener {
    public void onRefresh();
  }
  private boolean refreshable = false;
  private boolean pulling = false;
  private float touchStartY;
  /**
   * Share of the container height a drag must cover to trigger a refresh; 0.3 on a 1000 px
   * container means 300 px.
   */
  private float refreshDistanceFraction = 0.3f;
  /**
   * A set, so adding the same listener twice has no effect and the call order among listeners is
   * not defined.
   */
  private HashSet<PullToRefreshListener> refreshListeners = new HashSet<>();

  public CustomWebView(Context context) {
    super(context);

    webView = new WebView(context);
    setupWebView();
  }

  public CustomWebView(Context context, AttributeSet attrs) {
    super(context, attrs);

    webView = new WebView(context, attrs);
    setupWebView();
  }

  public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    webView = new WebView(context, attrs, defStyle);
    setupWebView();
  }

  private void setupWebView() {
    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    webView.setBackgroundColor(Color.TRANSPARENT);
    addView(webView);

    webView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true swallows all touches while the WebView is disabled, so neither scrolling
        // nor the refresh gesture reacts.
        if(!v.isEnabled()) {
          return true;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Nudge the scroll position by one pixel and restore it.
          int curPosY = webView.getScrollY();
          webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
          webView.scrollTo(webView.getScrollX(), curPosY);
          break;
        }


        if(refreshable) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            pulling = true;
            touchStartY = event.getY();

            // The indicator is added only when none exists and the container itself is not
            // scrolled; id 100 is how the other touch cases find it again.
            if(findViewById(100) == null && CustomWebView.this.getScrollY() == 0) {
              // Height scales with xdpi: for example xdpi 320 gives 320 / 160 * 4 = 8 px; the bar
              // starts with width 0.
              int size = Math.round(getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 4);
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, size);
              params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
              params.addRule(RelativeLayout.CENTER_HORIZONTAL);

              LinearLayout indicator = new LinearLayout(getContext());
              indicator.setLayoutParams(params);
              indicator.setId(100);
              indicator.setBackgroundResource(Norratia.getResourceIdByName("color", "norratiaButtonActive"));

              addView(indicator);
            }
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP: {
            pulling = false;

            View indicator = findViewById(100);
            if(indicator != null) {
              removeView(indicator);
            }
            break;
          }
          case MotionEvent.ACTION_MOVE:
            if(pulling && !webView.canScrollVertically(-1)) {
              LinearLayout indicator = (LinearLayout)findViewById(100);
              if(indicator != null) {
                float distance = event.getY() - touchStartY;
                // Moving back up lowers the start point, so the pull is measured from the highest
                // point reached in this gesture.
                if (distance < 0) {
                  touchStartY += distance;
                  distance = 0;
                }

                // For example a 1000 px container, fraction 0.3 and a 75 px drag give 75 / 300 =
                // 0.25, and the square root makes the bar half the container width; 300 px or more
                // gives 1.
                float percentPulled = Math.min(Math.max(distance / (getHeight() * refreshDistanceFraction), 0.0f), 1.0f);
                if(percentPulled == 1.0f) {
                  Norratia.Logger.log("CustomWebView", "Reloading page.");
                  // With the indicator removed, later move events in the same gesture find none,
                  // so the listeners fire once per pull.
                  removeView(indicator);
                  for (PullToRefreshListener listener : refreshListeners) {
                    listener.onRefresh();
                  }
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
                params.width = (int)(getWidth() * Math.pow(percentPulled, 0.5f));
                indicator.setLayoutParams(params);
              }
            }
            break;
          }
        }

        // Returning false lets the WebView handle every event too, so the page still scrolls
        // during a pull.
        return false;
      }
    });
  }

  /**
   * Height of the part of the window not covered by system bars or the keyboard.
   */
  private int getVisibleFrameHeight() {
    Rect r = new Rect();
    getWindowVisibleDisplayFrame(r);
    return (r.bottom - r.top);
  }

  /**
   * Listens only on Honeycomb and later; the starting height is taken at registration, so the
   * first change is measured against it.
   */
  final void registerGlobalLayoutListener() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      lastVisibleHeight = getVisibleFrameHeight();

      getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // Captured on the first layout pass; the adjustment below runs only once these params
            // are non-null.
            if (originalLayoutParams == null) {
              originalLayoutParams = getLayoutParams();
            }

            if(originalLayoutParams != null) {
              int currentVisibleHeight = getVisibleFrameHeight();
              if (currentVisibleHeight != lastVisibleHeight) {
                int screenHeight = getRootView().getHeight();
                // The part of the root view that is not visible, e.g. a 2000 px root with 1100 px
                // visible gives 900.
                int keyboardHeight = screenHeight - currentVisibleHeight;

                View norratiaMainLayout = getRootView().findViewById(Norratia.getResourceIdByName("id", "norratia_main"));
                if (norratiaMainLayout != null) {
                  int norratiaMainBottom = norratiaMainLayout.getBottom();

                  if (keyboardHeight > 0) {
                    // This equals the visible height minus the bottom of norratia_main. For
                    // example, 1100 - 1500 = -400 moves the view up 400 px.
                    setTranslationY(screenHeight - keyboardHeight - norratiaMainBottom);
                  } else {
                    // With nothing hidden the translation is zero, or a downward shift if the
                    // visible frame is taller than the root.
                    setTranslationY(-keyboardHeight);
                  }
                  Norratia.Logger.log("ClickCorrectWebView", "translating by " + keyboardHeight);
                  // Updated only when norratia_main is found, so a later layout pass tries again.
                  lastVisibleHeight = currentVisibleHeight;
                }
              }
            }

          }
        });
    }
  }

  public WebSettings getSettings() {
    return webView.getSettings();
  }

  public void setWebViewClient(WebViewClient client) {
    webView.setWebViewClient(client);
  }

  public void loadData(String data, String mimeType, String encoding) {
    webView.loadData(data, mimeType, encoding);
  }

  public void loadUrl(String url) { webView.loadUrl(url); }

  public void postUrl(String url, byte[] postData) {
    webView.postUrl(url, postData);
  }

  public void addPullToRefreshListener(PullToRefreshListener listener) {
    refreshListeners.add(listener);
  }

  public void removePullToRefreshListener(PullToRefreshListener listener) {
    refreshListeners.remove(listener);
  }

  public void setIsRefreshable(boolean isRefreshable) {
    refreshable = isRefreshable;
  }

  /**
   * A fraction of 0 makes any downward drag count as complete at once.
   */
  public void setRefreshDistanceHeightFraction(float fraction) {
    refreshDistanceFraction = fraction;
  }

  /**
   * Setting another touch listener on the returned WebView replaces the one from setupWebView, and
   * with it the refresh gesture and the scroll nudge.
   */
  public WebView getWebView() {
    return webView;
  }
}
