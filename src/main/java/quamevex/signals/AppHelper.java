/*
 * Collects the store, share, dialog, link and preference helpers that the fragment and its script
 * bridge call, all bound to the context given at construction. String and int values go to the
 * "my_lib" preferences file, booleans are read from "cross", and favorites live in "list_save",
 * where each key "list_<id>" marks one saved id. buildFavoriteList turns those keys into a
 * comma-separated id list for page URLs.
 */
package quamevex.signals;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.util.Map;

//class holds different utility
//methods to get data
public class AppHelper {

    private String prefName = "cross";
    private boolean ratingPending = false;
    private Context context;

    /**
     * Leaves context null, so every method that uses it would fail on an instance built this way.
     */
    AppHelper(){

    }

    AppHelper(Context context){
        this.context = context;
   }

    //rate app
    void rateApp(){

        // Tries the store app's scheme first and, when no app handles it, opens the store's web
        // page; the thank-you toast shows in either case.
        final String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
        Toast.makeText(context, "Thank you for your Rating", Toast.LENGTH_SHORT).show();
    }

    //share app
    void shareApp(){
        //share the store link of this app
        String app_url = "http://play.google.com/store/apps/details?id="+ context.getPackageName();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out this app at: \n\n" + app_url);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent,"Choose One"));
    }

    public void showDialog(String message, String title) {

        AlertDialog.Builder about = new AlertDialog.Builder(context, 0xFFFFFFFF);

        about.setTitle(title);
        about.setCancelable(true);
        about.setMessage(message);
        about.setPositiveButton("Close", null);

        about.show();
    }

    public void putPref(String key, String value) {

        SharedPreferences settings = context.getSharedPreferences("my_lib",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();

    }

    /**
     * Returns "" for a key that was never stored.
     */
    public String getPref(String key) {

        SharedPreferences settings = context.getSharedPreferences("my_lib",
                Context.MODE_PRIVATE);
        return settings.getString(key, "");

    }

    public void putIntPref(String key, int value) {

        SharedPreferences settings = context.getSharedPreferences("my_lib",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();

    }

    /**
     * Returns 0 for a key that was never stored.
     */
    public int getIntPref(String key) {

        SharedPreferences settings = context.getSharedPreferences("my_lib",
                Context.MODE_PRIVATE);
        return settings.getInt(key, 0);
    }

    /**
     * Opens market_id as a URI first and url only when no activity handles the first; if the
     * second also has no handler the exception reaches the caller.
     */
    void openLink(String market_id, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market_id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Reads the "cross" file rather than "my_lib", so values written through putPref or putIntPref
     * are never seen here; a missing key gives false.
     */
    public boolean getBoolPref(String key) {

        SharedPreferences settings = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    public String buildFavoriteList(String list_name){

        SharedPreferences settings = context.getSharedPreferences("list_save", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = settings.getAll();

        StringBuilder fav_list = new StringBuilder();
        for(Map.Entry<String, ?> entry : prefsMap.entrySet()){

            String key = entry.getKey();

            //only keys saved as favorites
            if(key.startsWith("list_")){

                // replace removes every "list_" in the key, not just the prefix; for "list_12" the
                // item is "12".
                String item = key.replace("list_", "");
                fav_list.append(list_name).append(item).append(",");

            }

        }

        String new_fav_list = fav_list.toString();
        // Strips the trailing comma: "a12,a7," becomes "a12,a7", and no saved keys give "".
        new_fav_list = new_fav_list.replaceAll(",$", "");

        return new_fav_list;
    }

}
