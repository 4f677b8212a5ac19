// Stand-in for SlidingMenu of the sliding menu library (not served): a view holding the screen's
// content above and a menu behind it, with the members MainActivity calls (LEFT mode only).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The above layer (the content) is moved aside by translation, leaving behindOffset of it showing;
 * the behind layer (the menu) is behindOffset narrower than this view. Moves are immediate (no
 * animation): toggle() and the end of a drag put the menu fully open or closed at once.
 */
public class SlidingMenu extends ViewGroup {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** Draws one layer through its canvas transformer, with the current percentOpen. */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    /** Told on every move while the user drags the content. */
    public interface OnDragingListener {
        void onDraging();
    }

    private final Layer mBehind;
    private final Layer mAbove;
    private final int mTouchSlop;
    private final Paint mFadePaint = new Paint();

    private int mTouchModeAbove = -1; // 未设置: 内容上不能拖开菜单
    private int mBehindOffset;
    private float mBehindScrollScale;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private OnDragingListener mDragingListener;

    private float mPercentOpen; // 0 关闭 .. 1 打开
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new Layer(context, true);
        mAbove = new Layer(context, false);
        addView(mBehind);
        addView(mAbove);
        mBehind.setVisibility(INVISIBLE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFadePaint.setColor(0xff000000);
    }

    /**
     * Takes the views now in the window's content frame as the above view and puts itself there
     * in their place. Called once, after setContentView.
     */
    public void attachToContent(ViewGroup content) {
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child);
        }
        // 内容透明处显示窗口背景, 而不是菜单的背景
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        mAbove.setBackground(a.getDrawable(0));
        a.recycle();
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The menu view, shown behind the content. */
    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        // Any mode but LEFT throws here, unlike the library, whose setMode also takes RIGHT and
        // LEFT_RIGHT.
        if (mode != LEFT) {
            throw new IllegalArgumentException("only LEFT is supported");
        }
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        mBehind.invalidate();
    }

    /** Width of the content left showing while the menu is open. */
    public void setBehindOffset(int offset) {
        mBehindOffset = Math.max(0, offset);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        // In this stub a degree outside 0..1 is stored and is only clamped when drawn, while the
        // library's setFadeDegree throws IllegalStateException for it.
        mFadeDegree = degree;
        mBehind.invalidate();
    }

    /** Share of its width the menu moves while it opens. */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        applyPercentOpen();
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mBehind.transformer = transformer;
        mBehind.invalidate();
    }

    public void setAboveCanvasTransformer(CanvasTransformer transformer) {
        mAbove.transformer = transformer;
        mAbove.invalidate();
    }

    public void setOnDragingListener(OnDragingListener listener) {
        mDragingListener = listener;
    }

    /** Opens the menu when it is closed, else closes it (at once). */
    public void toggle() {
        setPercentOpen(mPercentOpen > 0 ? 0 : 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mAbove.layout(0, 0, mAbove.getMeasuredWidth(), mAbove.getMeasuredHeight());
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), mBehind.getMeasuredHeight());
        applyPercentOpen();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // 菜单打开时, 点在露出的内容上由菜单接管 (抬起时收起)
                return mPercentOpen > 0 && ev.getX() >= mAbove.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return canDrag();
            case MotionEvent.ACTION_MOVE:
                if (mDragging || startDrag(ev)) {
                    setAboveOffset(mAbove.getTranslationX() + ev.getX() - mLastX);
                    mLastX = ev.getX();
                    if (mDragingListener != null) {
                        mDragingListener.onDraging();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    setPercentOpen(mPercentOpen >= 0.5f ? 1 : 0);
                } else if (mPercentOpen > 0 && ev.getX() >= mAbove.getTranslationX()) {
                    setPercentOpen(0);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setPercentOpen(mPercentOpen >= 0.5f ? 1 : 0);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
    }

    // 全屏模式下可以拖开菜单; 打开的菜单总能拖回去
    private boolean canDrag() {
        // Only TOUCHMODE_FULLSCREEN lets a drag open the closed menu in this stub. The library's
        // default, TOUCHMODE_MARGIN, opens it by a drag from the screen's edge, which does nothing
        // here.
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN || mPercentOpen > 0;
    }

    // 横向移动超过 touch slop, 且这个方向还能移动, 就开始拖动
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!canDrag() || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (dx > 0 ? mPercentOpen >= 1 : mPercentOpen <= 0) {
            return false;
        }
        mDragging = true;
        mLastX = ev.getX();
        return true;
    }

    private void setAboveOffset(float offset) {
        int behindWidth = mBehind.getWidth();
        mPercentOpen = behindWidth > 0 ? Math.max(0, Math.min(1, offset / behindWidth)) : 0;
        applyPercentOpen();
    }

    private void setPercentOpen(float percentOpen) {
        mPercentOpen = percentOpen;
        applyPercentOpen();
    }

    private void applyPercentOpen() {
        int behindWidth = mBehind.getWidth();
        mAbove.setTranslationX(mPercentOpen * behindWidth);
        mBehind.setTranslationX(-(1 - mPercentOpen) * mBehindScrollScale * behindWidth);
        // 关闭时菜单不可见, 点击不会穿过内容落到菜单上
        mBehind.setVisibility(mPercentOpen > 0 ? VISIBLE : INVISIBLE);
        // 变换和渐暗随 percentOpen 变, 两层都要重画
        mAbove.invalidate();
        mBehind.invalidate();
    }

    /** One layer; draws through its transformer, and the menu layer with the fade over it. */
    private class Layer extends FrameLayout {
        CanvasTransformer transformer;
        private final boolean mIsBehind;

        Layer(Context context, boolean isBehind) {
            super(context);
            mIsBehind = isBehind;
            setWillNotDraw(false); // draw() 总被调用, 背景也随变换缩放
        }

        @Override
        public void draw(Canvas canvas) {
            int count = canvas.save();
            if (transformer != null) {
                transformer.transformCanvas(canvas, mPercentOpen);
            }
            super.draw(canvas);
            canvas.restoreToCount(count);
            if (mIsBehind && mFadeEnabled) {
                int alpha = (int) (255 * Math.max(0, Math.min(1, mFadeDegree * (1 - mPercentOpen))));
                if (alpha > 0) {
                    mFadePaint.setAlpha(alpha);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), mFadePaint);
                }
            }
        }
    }
}
