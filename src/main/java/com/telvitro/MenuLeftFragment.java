/*
 * Builds a side menu with a logo, two buttons and three one-pixel divider lines stacked in a
 * RelativeLayout. Tapping a button opens SetActivity or NewAboutUsActivity. The inflated view is
 * cached in mView and returned again on later onCreateView calls, so the layout params and
 * listeners are set up only once per fragment instance. Pause and resume are passed on to
 * MobclickAgent for analytics session tracking.
 */
package com.telvitro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavenor.Helper;
import com.umeng.analytics.MobclickAgent;

public class MenuLeftFragment extends Fragment {
    private ImageButton setting = null;
    private ImageButton aboutus = null;
    private ImageView logo = null;

    /**
     * Cached root view; it stays non-null after the first inflation and is never cleared here.
     */
    private View mView;

    private ImageView fence1;
    private ImageView fence2;
    private ImageView fence3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls return the same view, which already has its
        // listeners.
        if (mView == null)
            initView(inflater, container);
        return mView;
    }

    /**
     * 初始化view
     */
    private void initView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // container only supplies layout params.
        mView = inflater.inflate(R.layout.leftmenu_fragment, container, false);
        logo = (ImageView) mView.findViewById(R.id.logo);
        setting = (ImageButton) mView.findViewById(R.id.setting_newMenu);
        aboutus=(ImageButton)mView.findViewById(R.id.aboutus_newMenu);
        fence1 = (ImageView) mView.findViewById(R.id.newMenu_fence1);
        fence2 = (ImageView) mView.findViewById(R.id.newMenu_fence2);
        fence3 = (ImageView) mView.findViewById(R.id.newMenu_fence3);

        // The logo is centered horizontally, with its size (255 by 214) and top margin (124)
        // passed through Helper.getdpbypx.
        RelativeLayout.LayoutParams logo_params = new RelativeLayout.LayoutParams(
                Helper.getdpbypx(255, getActivity()), Helper.getdpbypx(214, getActivity()));
        logo_params.topMargin = Helper.getdpbypx(124, getActivity());
        logo_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logo.setLayoutParams(logo_params);

        // The views form a chain: logo, fence1, setting, fence2, aboutus, fence3. Each BELOW rule
        // names the view above by id, so reordering the chain means updating these rules.
        RelativeLayout.LayoutParams fence1_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(1, getActivity()));
        fence1_params.addRule(RelativeLayout.BELOW, R.id.logo);
        fence1_params.topMargin = Helper.getdpbypx(63, getActivity());
        fence1.setLayoutParams(fence1_params);

        // Both buttons use the same 510 by 110 sizing, centered under their divider.
        RelativeLayout.LayoutParams setting_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(510, getActivity()), Helper.getdpbypx(110, getActivity()));
        setting_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setting_params.addRule(RelativeLayout.BELOW, R.id.newMenu_fence1);
        setting.setLayoutParams(setting_params);

        RelativeLayout.LayoutParams fence2_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getdpbypx(1, getActivity()));
        fence2_params.addRule(RelativeLayout.BELOW, R.id.setting_newMenu);
        fence2.setLayoutParams(fence2_params);

        RelativeLayout.LayoutParams aboutus_params = new RelativeLayout.LayoutParams(Helper.getdpbypx(510, getActivity()), Helper.getdpbypx(110, getActivity()));
        aboutus_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        aboutus_params.addRule(RelativeLayout.BELOW,R.id.newMenu_fence2);
        aboutus.setLayoutParams(aboutus_params);

        RelativeLayout.LayoutParams fence3_params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Helper.getdpbypx(1,getActivity()));
        fence3_params.addRule(RelativeLayout.BELOW,R.id.aboutus_newMenu);
        fence3.setLayoutParams(fence3_params);

        //设置按钮监听
        setting.setOnClickListener(new View.OnClickListener() {
            // The Intent is built from the host activity, so the settings screen opens on top of
            // it.
            @Override
            public void onClick(View v) {
                // 设置
                Intent intent = new Intent(MenuLeftFragment.this.getActivity(), SetActivity.class);
                startActivity(intent);
            }
        });
        
        //关于我们按钮监听
        aboutus.setOnClickListener(new View.OnClickListener() {  
            // The about screen closes through its own back button, which calls finish.
            @Override  
            public void onClick(View v) {  
                // 关于我们   
                Intent intent = new Intent(MenuLeftFragment.this.getActivity(),NewAboutUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the host activity, not the fragment, to the analytics pause call.
        MobclickAgent.onPause(getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
    }
}
