package quamevex.signals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SignalsPagerAdapter extends FragmentPagerAdapter
{
    String[] titles = {"All List", "Favorite"};

    public AllListFragment favoriteFragment;
    public AllListFragment2 allListFragment;


     SignalsPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
        favoriteFragment = new AllListFragment();
        allListFragment = new AllListFragment2();
        // After a recreation the fragment manager has restored the pages; keep those.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof AllListFragment) favoriteFragment = (AllListFragment) fragment;
            if (fragment instanceof AllListFragment2) allListFragment = (AllListFragment2) fragment;
        }
    }


    @Override
    public Fragment getItem(int i)
    {
        if(i == 0){
            return favoriteFragment;
        }
        else{
            return allListFragment;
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
        return titles[position];
    }


    Fragment getFragment(int i){
        if(i == 0){
            return favoriteFragment;
        }
        else{
            return allListFragment;
        }
    }


    void syncFavorites(){
        if(allListFragment.isFavIconClicked()){
            allListFragment.favIconClicked = false;
            favoriteFragment.reloadPage();
        }
    }


    void syncAllList(){
        if(favoriteFragment.isFavoriteClicked()){
            favoriteFragment.favoriteClicked = false;
            allListFragment.showFavorites();
        }
    }

}
