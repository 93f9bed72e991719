/*
 * Supplies the two tab pages, the full list and the favorites, and keeps a single instance of
 * each, reusing ones the fragment manager restored after recreation. syncFavorites and syncAllList
 * pass changes across pages by polling a click flag on one fragment, clearing it, then reloading
 * the other, so each click triggers at most one reload.
 */
package quamevex.signals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SignalsPagerAdapter extends FragmentPagerAdapter
{
    String[] titles = {"All List", "Favorite"};

    public AllListFragment allListFragment;
    public AllListFragment2 favoriteFragment;


     SignalsPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
        allListFragment = new AllListFragment();
        // AllListFragment2 extends Fragment directly, so the two instanceof checks below never
        // match the same object; if several of one type were restored, the last one wins.
        favoriteFragment = new AllListFragment2();
        // After a recreation the fragment manager has restored the pages; keep those.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof AllListFragment) allListFragment = (AllListFragment) fragment;
            if (fragment instanceof AllListFragment2) favoriteFragment = (AllListFragment2) fragment;
        }
    }


    @Override
    public Fragment getItem(int i)
    {
        // Any index other than 0 returns the favorites page, since getCount is 2.
        if(i == 0){
            return allListFragment;
        }
        else{
            return favoriteFragment;
        }
    }


    @Override
    public int getCount()
    {
        return titles.length;
    }


    @Override
    public CharSequence getPageTitle(int position)
    {
        // Positions outside 0 and 1 throw from the array access.
        return titles[position];
    }


    Fragment getFragment(int i){
        if(i == 0){
            return allListFragment;
        }
        else{
            return favoriteFragment;
        }
    }


    void syncFavorites(){
        // The flag is cleared before the reload, so one favorite click causes one reload of the
        // full list.
        if(favoriteFragment.isFavIconClicked()){
            favoriteFragment.favIconClicked = false;
            allListFragment.reloadPage();
        }
    }


    void syncAllList(){
        if(allListFragment.isFavoriteClicked()){
            allListFragment.favoriteClicked = false;
            favoriteFragment.showFavorites();
        }
    }

}
