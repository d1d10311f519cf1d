package cz.telsavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView that reports its scrolling to {@link OnViewScrollListener}s and can keep an empty strip
 * of a given height above the page (for a header laid over it, see {@link AnuHeaderScrollLayout}).
 */
public class AnuWebView extends WebView {

    private final List<OnViewScrollListener> mScrollListeners = new ArrayList<>();
    // top strip in pixels, and the page it was last applied to
    private int mTopOffset;
    private String mOffsetAppliedUrl;

    public AnuWebView(Context context) {
        super(context);
    }

    public AnuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnuWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOnViewScrollListener(OnViewScrollListener listener) {
        if (!mScrollListeners.contains(listener)) {
            mScrollListeners.add(listener);
        }
    }

    public void removeOnViewScrollListener(OnViewScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    /**
     * Sets the height in pixels of the empty strip above the page content. It is given to the
     * page as top padding of its body, also for pages loaded later.
     */
    public void setTopOffset(int topOffset) {
        if (topOffset != mTopOffset) {
            mTopOffset = topOffset;
            mOffsetAppliedUrl = null;
            applyTopOffset();
        }
    }

    public int getTopOffset() {
        return mTopOffset;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnViewScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // a newly loaded page has no padding yet
        applyTopOffset();
    }

    private void applyTopOffset() {
        String url = getUrl();
        if (getProgress() < 100) {
            // a page is loading (also when the same address is reloaded)
            mOffsetAppliedUrl = null;
        }
        if (url == null || getProgress() < 100 || url.equals(mOffsetAppliedUrl)) {
            return;
        }
        mOffsetAppliedUrl = url;
        // CSS pixels are density independent
        int cssPx = Math.round(mTopOffset / getResources().getDisplayMetrics().density);
        evaluateJavascript("if (document.body) document.body.style.paddingTop = '" + cssPx + "px';", null);
    }
}
