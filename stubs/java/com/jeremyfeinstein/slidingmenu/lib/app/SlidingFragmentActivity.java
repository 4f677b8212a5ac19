// Stand-in for SlidingFragmentActivity of the sliding menu library (not served): a support
// FragmentActivity whose window holds a SlidingMenu, with the members MainActivity calls.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;

    /**
     * Inflates the menu and puts it in the window at once: the views already set as content go
     * above, the menu behind, and the SlidingMenu becomes the content. Call after setContentView.
     */
    public void setBehindContentView(int layoutResID) {
        SlidingMenu menu = getSlidingMenu();
        menu.setMenu(getLayoutInflater().inflate(layoutResID, null));
        if (menu.getParent() == null) {
            menu.attachToContent((ViewGroup) findViewById(android.R.id.content));
        }
    }

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            // The menu is made on first call here, while the library's helper inflates it in
            // onCreate.
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }
}
