/*
 * Builds layout parameters for a title bar: a full-width title row, a tap area for the back button
 * and the button itself. Every size passes through Helper.getdpbypx with the given context.
 */
package com.entity;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavenor.Helper;

/**
 * 通用计算 页面控件大小
 *
 */
public class ViewParamsUtils {

    /**
     * 标题区域的LinearLayout
     *
     */
    public static LinearLayout.LayoutParams getTitleParams(Context context) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Helper.getdpbypx(110, context));
    }

    /**
     * 按钮可以点击区域的rl
     *
     */
    public static RelativeLayout.LayoutParams getBtnRlParams(Context context) {
        // The fixed width and parent-matching height make the tap area span the title height and
        // extend well beyond the 22-unit button inside it.
        return new RelativeLayout.LayoutParams(Helper.getdpbypx(150, context), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * 按钮
     *
     */
    public static RelativeLayout.LayoutParams getBtnParams(Context context) {
        RelativeLayout.LayoutParams top_back_btn_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(22, context), Helper.getdpbypx(39, context));
        top_back_btn_params.leftMargin = Helper.getdpbypx(33, context);
        // The button is pinned to the parent's left edge with a 33-unit margin and centered
        // vertically.
        top_back_btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        top_back_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
        return top_back_btn_params;
    }

}
