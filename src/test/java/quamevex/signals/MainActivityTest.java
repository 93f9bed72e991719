package quamevex.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleTabsAndBothPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_title), activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.home_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("All List", tabs.getTabAt(0).getText());
        assertEquals("Favorite", tabs.getTabAt(1).getText());

        ViewPager pager = activity.findViewById(R.id.viewpager);
        SignalsPagerAdapter adapter = (SignalsPagerAdapter) pager.getAdapter();
        WebView allList = adapter.favoriteFragment.getView().findViewById(R.id.webView);
        assertEquals("https://rates-feed.example/m_live_forex?v=5", shadowOf(allList).getLastLoadedUrl());
        assertNotNull(shadowOf(allList).getJavascriptInterface("JSInterface"));
        assertNotNull(adapter.allListFragment.getView());
    }
}
