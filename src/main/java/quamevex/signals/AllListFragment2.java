/*
 * Shows the user's favorite rates in a WebView, built from ids saved on the device, with
 * pull-to-refresh, an offline panel and a double-back exit. loadPage checks the network and then
 * either sets up the WebView or shows the error panel; PageClient drives the spinner and error
 * display as pages start, finish or fail, and routes links. Page script reaches the app through
 * JsBridge, which saves favorites and sets flags that the main thread and the pager adapter read.
 * The favorites list and the pager share the ids stored under "list_" keys, so saving a favorite
 * changes the next URL that loadPage or showFavorites builds.
 */
package quamevex.signals;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

/**
 * Implements TabController so the host can send back-key events and the tab layout to this page.
 */
public class AllListFragment2 extends Fragment implements TabController{
    private TextView errorText;
    private WebView webView;
    private LinearLayout noNetLayout;
    private SwipeRefreshLayout refreshLayout;
    private TabLayout.Tab favoriteTab;
    private AppHelper pageHelper;
    /**
     * Set true once a load is started with a network present; nothing here resets it, so refresh
     * after that never goes back through loadPage.
     */
    private boolean pageLoaded = false;
    /**
     * Volatile because detail_page_title writes it on the WebView's script thread while
     * shouldOverrideUrlLoading reads it on the main thread; detailTitle is written first, so a
     * reader that sees true also sees the title.
     */
    private volatile boolean hasDetailTitle = false;
    private String detailTitle = "";
    String baseUrl = "https://ratesfeed.example/m_live_forex?ids=";
    /**
     * Set by showFavorites and used once by finishLoading to wipe cache and history after the
     * favorites page loads.
     */
    private boolean clearCacheOnFinish = false;
    /**
     * Armed by the first back press that navigates the WebView back, and cleared again by a timer
     * after 2000 ms.
     */
    boolean backPressedOnce;
    /**
     * Set from page script and polled and cleared by SignalsPagerAdapter.syncFavorites.
     */
    boolean favIconClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_all_list, container, false);
        errorText = view.findViewById(R.id.page_error);
        webView = view.findViewById(R.id.webView);
        noNetLayout = view.findViewById(R.id.no_net);

        // Must exist before loadPage below, since the page URL is built from the saved favorites
        // it reads.
        pageHelper = new AppHelper(getContext());

        //setup pull to refresh
        refreshLayout = view.findViewById(R.id.pullToRefresh);
        // refreshLayout has to be assigned before loadPage runs, because an offline start goes
        // through showError to finishLoading, which calls refreshLayout.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        //load the webpage when the view is created
        loadPage();
        setHasOptionsMenu(true);

        Button reloadButton = view.findViewById(R.id.refresh_id);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * With a loaded page and back history, reloads the current page; at the root of the history it
     * calls showFavorites so newly saved ids reach the URL; if no load was ever started, loadPage
     * checks the network again.
     */
    public void refresh(){

        if(webView !=null && pageLoaded){
            if(webView.canGoBack()){
                webView.reload();
            }
            else{
                showFavorites();
            }
        }
        else{
            //attempt to reload the page
            loadPage();
        }

    }


    /**
     * Rebuilds the list URL from the current favorites and marks that cache and history be cleared
     * once it loads, so the list becomes the new root for the back key.
     */
    public void showFavorites(){

        //reset the favorite tab title
        if(favoriteTab != null){
            favoriteTab.setText("Favorite");
        }

        if(webView !=null){
            clearCacheOnFinish = true;
            webView.loadUrl( baseUrl + pageHelper.buildFavoriteList("") + "&v=5");
        }
        else{
            loadPage();
        }
    }

    //load the webpage
    private void loadPage(){

        // With saved keys "list_12" and "list_7" the URL is the base URL plus "12,7&v=5" (order
        // follows the preferences map); with no favorites only "&v=5" is added.
        final String url = baseUrl + pageHelper.buildFavoriteList("") + "&v=5";

        //if network is available then load the page
        if(isNetworkAvailable()){
            // Marked before the page finishes, so it means a load was started with a network
            // present, not that it succeeded.
            pageLoaded = true;
            showWebView();
            setupWebView(url);
        }
        else{
            //show error page
            showError();
        }

    }


    //checks if network is active
    private boolean isNetworkAvailable() {
        // Needs an attached fragment, since getContext() is dereferenced; a null manager or no
        // active network gives false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return (activeNetworkInfo != null && connectivityManager.getActiveNetworkInfo().isAvailable()) && connectivityManager.getActiveNetworkInfo().isConnected();
    }


    /**
     * Also reached from PageClient when the main frame fails, so the offline panel replaces the
     * page and the spinner stops in both cases.
     */
    private void showError(){
        if(webView !=null){
            webView.setVisibility(View.GONE);
            assert noNetLayout != null;
            noNetLayout.setVisibility(View.VISIBLE);
        }
        finishLoading();
    }


    /**
     * Reverses showError; PageClient calls it on every page start so a later successful load hides
     * the offline panel.
     */
    private void showWebView(){
        if(webView!=null){
            webView.setVisibility(View.VISIBLE);
            assert noNetLayout != null;
            noNetLayout.setVisibility(View.GONE);
        }
    }


    //start refreshing the page
    private void startRefreshing(){
        refreshLayout.setRefreshing(true);
    }


    //finish refreshing
    private void finishLoading(){
        // Clearing history here makes canGoBack false on the fresh favorites page, so the next
        // back press in handleKeyDown takes the exit path.
        refreshLayout.setRefreshing(false);
        if(clearCacheOnFinish && webView != null){
            clearCacheOnFinish = false;
            webView.clearCache(true);
            webView.clearHistory();
        }
    }


    /**
     * The bridge is registered under the name "JSInterface", which page script uses to call the
     * JsBridge methods; PageClient is installed before loadUrl so the first page's events reach
     * it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupWebView(String url){


        if(webView!=null){

            webView.setWebViewClient(new PageClient());

            //load images automatically
            webView.getSettings().setLoadsImagesAutomatically(true);
            //enable javascript
            webView.getSettings().setJavaScriptEnabled(true);
            //enable js functions
            webView.addJavascriptInterface(new JsBridge(getContext()), "JSInterface");
            //enable popups
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            //scroll bar
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            //specify the url to load
            webView.loadUrl(url);

        }

    }


    //when we go back on webview.
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Consumes only back key-down events; any other key returns false so the caller can handle
        // it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                //on double back press close app
                if(backPressedOnce){
                    getActivity().finish();
                    return true;
                }

                // if there is history, navigate in the webview
                if (webView != null && webView.canGoBack()) {


                    //reset the favorite tab title
                    if(favoriteTab != null){
                        favoriteTab.setText("Favorite");
                    }


                    // The WebView goes back before the flag is armed, so the first press always
                    // moves the page and only a second quick press exits.
                    webView.goBack();
                    backPressedOnce = true;


                    if(getContext() != null){
                        Toast.makeText(getContext(), "Click again to exit", Toast.LENGTH_SHORT).show();
                        //if another back is not pressed in 2 seconds reset to false
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressedOnce = false;
                            }
                        }, 2000);
                        return true;
                    }
                    return false;


                } else {
                    // With no page history there is nothing to go back to, so one press ends the
                    // activity.
                    getActivity().finish();
                    // close the app
                }
                return true;
            }
        }
        return false;
    }


    @Override
    public void attachTabLayout(TabLayout layout) {
        // Index 1 is the "Favorite" page in SignalsPagerAdapter's titles; getTabAt gives null for
        // an index that is out of range, which is why every use checks favoriteTab.
        favoriteTab = layout.getTabAt(1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //add the menu
        try{
            inflater.inflate(R.menu.main_menu, menu);
        }catch (IllegalStateException |
                IllegalArgumentException |
                NullPointerException e){
            e.getStackTrace();
        }

        // Runs after the inflate attempt, so a failed inflate only leaves this menu's items out.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_rate:
                //rate the app
                pageHelper.rateApp();
                return true;

            case R.id.action_share:
                pageHelper.shareApp();
                return true;

            case R.id.action_refresh:
                //refresh the data
                refresh();
                return true;

            // openLink tries the first argument as a URI and falls back to the policy page address
            // if nothing can open it.
            case R.id.policy:
                //open the privacy policy
                pageHelper.openLink("com.android.chrome",
                        "https://ratesfeed.example/privacy.html");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    //handles the page events of the webview
    private class PageClient extends WebViewClient{

        /**
         * Starts the spinner and shows the WebView on every navigation, which also hides an
         * offline panel left from an earlier failure.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            startRefreshing();
            showWebView();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner and, after a showFavorites load, runs the one-time cache and
            // history clear.
            finishLoading();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // show the offline page when the page itself fails, not one of its images or scripts
            if (!request.isForMainFrame()) return;
            showError();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The error text is only filled on Marshmallow and later; earlier devices show the
                // panel with its existing text.
                errorText.setText("Error: " + error.getDescription().toString());
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * Older overload; it returns true because handleNavigation has already loaded or launched
         * the URL, so the WebView must not load it again.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // interpret url
            handleNavigation(view, url);

            // A title set by the page through detail_page_title is moved onto the favorite tab on
            // the next navigation, then cleared so it is applied once.
            if(hasDetailTitle && favoriteTab != null){
                //show the detail page's title on the favorite tab
                favoriteTab.setText(detailTitle);
                detailTitle = "";
                hasDetailTitle=false;
            }

            return true;
        }

        /**
         * On devices before Lollipop the URL is not read from the request, so the navigation is
         * dropped, though a pending detail title is still applied.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // For lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // interpret request
                handleNavigation(view, request.getUrl().toString());
            }

            if(hasDetailTitle && favoriteTab != null){
                //show the detail page's title on the favorite tab
                favoriteTab.setText(detailTitle);
                detailTitle = "";
                hasDetailTitle=false;
            }

            return true;
        }

        //pages of the rates feed open in the webview, other links in an external app
        private void handleNavigation(WebView view, String url) {
            if (isFeedUrl(url)) {
                view.loadUrl(url);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getStackTrace();
            }
        }

        /**
         * Only scheme and host are compared, case-insensitively, so every path and query on the
         * feed host stays inside the WebView; a URL without a scheme or host never matches and
         * goes outside.
         */
        private boolean isFeedUrl(String url) {
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(baseUrl);
            return base.getHost() != null
                    && base.getScheme() != null
                    && base.getScheme().equalsIgnoreCase(target.getScheme())
                    && base.getHost().equalsIgnoreCase(target.getHost());
        }

    }


    //javascript bridge for js call to android method
    public class JsBridge {
        Context context;

        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void open_link(String market_id, String url) {
            pageHelper.openLink(market_id, url);
        }

        @JavascriptInterface
        public void set_value_pref(String key, String value) {
            pageHelper.putPref(key, value);
        }

        @JavascriptInterface
        public String get_value_pref(String key) {
            return pageHelper.getPref(key);
        }

        @JavascriptInterface
        public boolean get_value_pref_state(String key) {
            return pageHelper.getBoolPref(key);
        }

        @JavascriptInterface
        public void set_value_pref_int(String key, int value) {
            pageHelper.putIntPref(key, value);
        }

        @JavascriptInterface
        public int get_value_pref_int(String key) {
            return pageHelper.getIntPref(key);
        }

        @JavascriptInterface
        public void show_message(String message, String title) {
            pageHelper.showDialog(message, title);
        }

        @JavascriptInterface
        public boolean add_fav_list(int raw_id, String title) {

            // Uses the same "list_save" file that AppHelper.buildFavoriteList reads, so the id
            // saved here appears in the next list URL; always returns true.
            SharedPreferences settings = context.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("list_" + raw_id, title);
            editor.apply();

            return true;
        }

        //favorite button clicked on the page
        @JavascriptInterface
        public void fav_icon_click(int id){
            // The id is not used; only the fact of a click is recorded for the pager adapter to
            // pick up.
            favIconClicked = true;
        }

        //a detail page was opened, so the "Favorite"
        //tab takes its title on the next navigation
        @JavascriptInterface
        public void detail_page_title(String title){
            detailTitle = title;
            hasDetailTitle = true;
        }

        @JavascriptInterface
        public boolean remove_fav_list(int raw_id, String title) {

            // The title argument is ignored; removal goes by raw_id alone.
            SharedPreferences settings = context.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("list_" + raw_id);
            editor.apply();

            return true;
        }

        @JavascriptInterface
        public boolean is_add_in_fav(int raw_id) {

            SharedPreferences settings = context.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            String data = settings.getString("list_" + raw_id, "");
            assert data != null;
            // A favorite saved with an empty title counts as not saved, since only a non-empty
            // stored value returns true.
            return !data.isEmpty();

        }

        @JavascriptInterface
        public String get_fav_list() {

            // Each id gets the "#symbol_" prefix, e.g. "#symbol_12,#symbol_7" for saved ids 12 and
            // 7, or "" when none are saved.
            return pageHelper.buildFavoriteList("#symbol_");
        }

    }

    /**
     * Polled by SignalsPagerAdapter, which clears favIconClicked directly after reading true.
     */
    public boolean isFavIconClicked() {
        return favIconClicked;
    }
}
