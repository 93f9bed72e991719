package quamevex.signals;

import androidx.fragment.app.d;
import androidx.fragment.app.j;
import androidx.fragment.app.o;

public class SignalsPagerAdapter extends o
{
    String[] titles = {"All List", "Favorite"};

    public AllListFragment favoriteFragment;
    public AllListFragment2 allListFragment;


     SignalsPagerAdapter(j fragmentManager)
    {
        super(fragmentManager);
        favoriteFragment = new AllListFragment();
        allListFragment = new AllListFragment2();
    }


    @Override
    public d a(int i)
    {
        if(i == 0){
            return favoriteFragment;
        }
        else{
            return allListFragment;
        }
    }


    @Override
    public int b()
    {
        return titles.length;
    }


    @Override
    public CharSequence b(int position)
    {
        return titles[position];
    }


    d getFragment(int i){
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
