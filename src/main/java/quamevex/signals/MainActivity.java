/*
 * Hosts the app's pages in a ViewPager tied to a TabLayout and keeps currentPage pointing at the
 * selected page so key events reach it. Each page must implement TabController. When a page is
 * selected it receives the tab layout, and the adapter syncs favorites for position 0 or the
 * all-list for position 1.
 */
package quamevex.signals;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private SignalsPagerAdapter pagerAdapter;
    private TabController currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            setTitle(R.string.app_title);
        }catch (Exception ex){
        }
        setContentView(R.layout.activity_main);

        tabLayout = findViewById(R.id.home_tabs);

        ViewPager viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new SignalsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Before any swipe the first page counts as current; it gets the tab layout once the
        // listener is added.
        currentPage = (TabController)pagerAdapter.getFragment(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int id) {

                currentPage = (TabController)pagerAdapter.getFragment(id);
                currentPage.attachTabLayout(tabLayout);

                // Positions other than 0 and 1 only get the tab layout.
                switch (id) {
                    case 0:
                        pagerAdapter.syncFavorites();
                        break;
                    case 1:
                        pagerAdapter.syncAllList();
                        break;
                }

            }
            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        currentPage.attachTabLayout(tabLayout);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key that the page does not handle gets Android's default handling.
        return currentPage.handleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

}
