/*
 * Shows a draggable floating ball as an application window over the current activity, kept as one
 * shared instance built by getInstance and torn down by destroy. Touches move the window, and on
 * release it snaps to the nearer horizontal edge; a click on the yd_float view that moved less
 * than 3 px posts an OPEN_WEB_VIEW message with a user-center URL to the handler given at
 * creation. After init and after each release, a Timer task posts to mTimerHandler, which, if the
 * user is logged in, swaps in a left or right edge image and dims the window. Every touch event
 * cancels that pending task.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravitor.account.activity.AppConfig;
import com.bravitor.account.util.AccountUtils;
import com.bravitor.account.util.GlobalUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球视图
 */
public class FloatView implements View.OnTouchListener {

    private WindowManager mWindowManager;
    /**
     * x and y count from the top-left corner because of the gravity set in init; onTouch and the
     * hide handler both change them and push them with updateViewLayout.
     */
    private WindowManager.LayoutParams mWmParams;
    private Context mContext;
    private LinearLayout mContentLayout;
    private ImageView mIvFloatLogo;

    private boolean mIsRight;
    private boolean mDraging;
    /**
     * Last raw pointer position seen; each ACTION_MOVE adds the distance from it to the window
     * position and then advances it, so no distance is counted twice.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private float mTouchCurrentX;
    private float mTouchCurrentY;

    /**
     * Raw positions at ACTION_DOWN and ACTION_UP, compared only to decide whether the gesture was
     * a drag.
     */
    private float mStartX;
    private float mStartY;
    private float mStopX;
    private float mStopY;

    /**
     * Measured once in the constructor; mScreenWidth / 2 is the line that picks the left or right
     * edge.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Cleared by destroy so the next getInstance builds a new instance.
     */
    private static FloatView mFloatViewInstance = null;
    /**
     * Replaced on every getInstance call, though only the call that builds the instance uses it
     * for the WindowManager and inflater.
     */
    private static Activity mCurActivity = null;
    private Handler mainHandler;
    private Timer mTimer;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private TimerTask mTimerTask;
    /**
     * Set true by timerForHide; the hide handler acts only while it is true.
     */
    private boolean mCanHide = true;
    private boolean isClick = false;
    /**
     * Set only after the view is added to the window; the hide handler ignores messages until
     * then.
     */
    private boolean isInitSuccess = false;


    /**
     * Only the first call, or the first after destroy, creates the view, and the context and
     * handler of later calls are ignored. The activity must be non-null on that call, since init
     * gets the WindowManager from it.
     */
    public static synchronized FloatView getInstance(Context cxt, Activity activity
            , Handler handler) {
        mCurActivity = activity;
        if (mFloatViewInstance == null) {
            mFloatViewInstance = new FloatView(cxt, handler);
            mFloatViewInstance.init(cxt);
        }
        return mFloatViewInstance;
    }

    private FloatView(Context context, Handler handler) {
        mContext = context;
        mainHandler = handler;
        mScreenHeight = GlobalUtils.getScreenHight(context);
        mScreenWidth = GlobalUtils.getScreenWidth(context);
        mTimer = new Timer();
    }

    private void init(final Context context) {
        this.mContext = context;
        mWindowManager = (WindowManager) mCurActivity.
                getSystemService(Context.WINDOW_SERVICE);
        mWmParams = new WindowManager.LayoutParams();
        // An application-level window that never takes focus, so key input stays with the
        // activity.
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWmParams.format = PixelFormat.RGBA_8888;
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // Starts a third of the way down: a 1920 px tall display puts the ball at y = 640.
        mWmParams.y = screenHeight / 3;

        mContentLayout = new LinearLayout(mContext);
        LayoutInflater inflater = LayoutInflater.from(mCurActivity);
        mContentLayout = (LinearLayout) inflater.inflate(ResUtils.getLayout("yd_floatball_menu_view"), null);
        mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils.getId("iv_float"));

        mContentLayout.setOnTouchListener(this);
        mContentLayout.setOnClickListener(mClickListener);
        mWindowManager.addView(mContentLayout, mWmParams);
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Marked ready only after addView succeeds; the first hide countdown then starts.
        isInitSuccess = true;
        timerForHide();
    }

    private boolean isLogined(){
        return PreferenceUtils.getPrefBoolean("login_status", false);
    }


    /**
     * mDraging is set in onTouch on ACTION_UP, which runs before the click is delivered because
     * onTouch returns false and the view's own handling then performs the click, so a drag does
     * not open the user center.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == ResUtils.getId("yd_float")) {
                if (mDraging) {
                    return;
                }
                openUserCenter();
            }
        }
    };

    /**
     * Builds the binding screen's URL without the page parameter and, unlike that screen, does not
     * finish the activity. Invalid stored JSON means nothing is sent.
     */
    private void openUserCenter(){
        try {
            Message activityMsg = new Message();
            Bundle b = new Bundle();
            String userInfoJson = PreferenceUtils.getPrefString("cur_account", "{}");
            String userName = new JSONObject(userInfoJson).optString("userName");
            boolean isAutoLogin = PreferenceUtils.getPrefBoolean("auto_logined", false);

            String url = String.format("https://usercenter.example/center/v4/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s", Uri.encode(userName), AccountUtils.getAPPID(), isAutoLogin ? 1 : 0, AccountUtils.getOpenKey());
            b.putString("url", url);
            activityMsg.setData(b);
            activityMsg.what = AppConfig.OPEN_WEB_VIEW;
            mainHandler.sendMessage(activityMsg);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that created this FloatView; the TimerTask runs on the Timer thread and only posts here,
     * keeping view changes on that looper.
     */
    final Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isInitSuccess || mContentLayout == null) {
                return;
            }
            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {

                Log.e("hz", "HANDLER_TYPE_HIDE_LOGO");
            }
            // Any message type reaches this step. The side follows the same half-width rule as
            // ACTION_UP: on a 1080 px screen, x = 540 counts as right.
            if (mCanHide && isLogined()) {
                mIsRight = mWmParams.x >= mScreenWidth / 2;
                final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
                if (!mIsRight) {
                    mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_left"));
                    layout.gravity = Gravity.LEFT;
                } else {
                    mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_right"));
                    layout.gravity = Gravity.RIGHT;
                }
                mIvFloatLogo.setLayoutParams(layout);
                mWmParams.alpha = .7f;
                // Skips the update once the layout is no longer attached, where updateViewLayout
                // would throw.
                if (mContentLayout.isAttachedToWindow()) {
                    mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                }
            }
        }
    };


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event cancels a pending hide; ACTION_UP schedules a new one.
        removeTimerTask();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDraging = false; // 初始化 dragging
                // 获取相对屏幕的坐标，即以屏幕左上角为原点
                mTouchStartX = (int) event.getRawX();
                mTouchStartY = (int) event.getRawY();
                mStartX = (int) event.getRawX();
                mStartY = (int) event.getRawY();
                isClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchCurrentX = (int) event.getRawX();
                mTouchCurrentY = (int) event.getRawY();
                // For example, with the last position at x 100 and the pointer now at 130, the
                // window moves 30 px right.
                mWmParams.x += mTouchCurrentX - mTouchStartX;
                mWmParams.y += mTouchCurrentY - mTouchStartY;
                mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_ball"));
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                mTouchStartX = mTouchCurrentX;
                mTouchStartY = mTouchCurrentY;
                isClick = true;
                break;

            case MotionEvent.ACTION_UP:
                timerForHide();
                // Only the down and up positions are compared, so a drag that ends within 3 px of
                // its start still counts as a click.
                mStopX = event.getRawX();
                mStopY = event.getRawY();
                // Snaps to an edge: on a 1080 px screen, x = 600 becomes 1080 and x = 400 becomes
                // 0; alpha then returns to full.
                if (mWmParams.x >= mScreenWidth / 2) {
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                } else {
                    mIsRight = false;
                    mWmParams.x = 0;
                }
                mWmParams.alpha = 1f;
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                // 判断是否是拖动
                if (Math.abs(mStartX - mStopX) >= 3.0f
                        || Math.abs(mStartY - mStopY) >= 3.0f) {
                    mDraging = true;
                }
                break;
        }

        // Returning false lets the view still handle the event, so the click listener fires.
        return false;
    }

    /**
     * A cancelled Timer cannot be reused, so clearing the instance makes the next getInstance
     * build a fresh Timer.
     */
    public void destroy() {
        removeFloatView();
        mTimer.cancel();
        mFloatViewInstance = null;
    }

    private void removeFloatView() {
        // Returns early once the view is removed or hidden, so repeated calls do nothing.
        if (mContentLayout == null || mContentLayout.getVisibility() == View.GONE) {
            return;
        }
        try {
            if (!isInitSuccess || !isLogined()) {
                Log.e("hz", "isInitSuccess = " + isInitSuccess) ;
            }
            // Hidden before removal: if removeView throws, the exception is only printed and the
            // GONE state makes later calls return early.
            mContentLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mContentLayout);
            mContentLayout = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void removeTimerTask() {
        if (mTimerTask == null) {
            return;
        }
        // Cancels only the task; mTimer stays usable for timerForHide.
        mTimerTask.cancel();
        mTimerTask = null;
    }

    private void timerForHide() {
        // Only one hide task is pending at a time. It first fires after 6 s and then cancels
        // itself, so the 3 s repeat does not hide the ball again.
        mCanHide = true;
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        try {
            // A new TimerTask is built every time because Timer.schedule rejects a task that was
            // already scheduled or cancelled.
            mTimerTask = new TimerTask() {
                public void run() {
                    Message msg = mTimerHandler.obtainMessage();
                    msg.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(msg);
                    cancel();
                }
            };
            // mCanHide was just set, so this always schedules; an IllegalStateException from a
            // Timer already cancelled by destroy is swallowed by the catch.
            if (mCanHide)
                mTimer.schedule(mTimerTask, 1000 * 6, 1000 * 3);
        } catch (Exception e) {
        }
    }
}
