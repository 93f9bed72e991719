/*
 * Lets a tab page handle key presses and receive the shared tab layout.
 */
package quamevex.signals;

import android.view.KeyEvent;

import com.google.android.material.tabs.TabLayout;

public interface TabController{
    boolean handleKeyDown(int keyCode, KeyEvent event);
    void attachTabLayout(TabLayout layout);
}
