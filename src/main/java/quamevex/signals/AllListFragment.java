/*
 * Shows a remote rate list in a WebView inside a tab, with pull-to-refresh, a retry button and an
 * offline panel. The panel replaces the page when there is no connection or the main page fails.
 * loadList chooses between loading and the offline panel, and ListWebViewClient then drives the
 * spinner and panel from page events. Script on the page calls back through WebAppInterface, which
 * stores favorites and preferences and can post a title that the next link click puts on the first
 * tab. Back presses arrive through handleKeyDown, which the hosting activity calls.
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

public class AllListFragment extends Fragment implements TabController {
    /**
     * Only https links to this host are loaded inside the web view; openUrl makes that choice.
     */
    private static final String PAGE_HOST = "rates-feed.example";
    private WebView webView;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noNetLayout;
    private AppHelper pageHelper;
    private TabLayout.Tab listTab;
    /**
     * Set when a load is started with a network. From then on, refresh reloads the web view's
     * current page instead of running loadList again, and no code here resets it.
     */
    private boolean pageLoaded = false;
    /**
     * Written on the JavaScript bridge thread and read on the UI thread. Because it is volatile, a
     * reader that sees true also sees the detailTitle written before it.
     */
    private volatile boolean hasDetailTitle = false;
    private String detailTitle = "";
    /**
     * Set by page script through fav_icon_click and read through isFavoriteClicked; nothing here
     * clears it.
     */
    boolean favoriteClicked = false;

    public AllListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before loadList runs because loadList and the web view client use
        // the web view, the offline panel and the spinner.
        View view = inflater.inflate(R.layout.fragment_all_list, container, false);

        errorText = view.findViewById(R.id.page_error);
        webView = view.findViewById(R.id.webView);
        noNetLayout = view.findViewById(R.id.no_net);
        pageHelper = new AppHelper(getContext());

        swipeRefresh = view.findViewById(R.id.pullToRefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadPage();
                    }
                }
        );

        loadList();

        setHasOptionsMenu(true);

        Button button = view.findViewById(R.id.refresh_id);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadPage();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * reload page
     */
    public void reloadPage(){
        // Before a load has been started, this goes through loadList so the network check and
        // offline panel run again.
        if (webView != null && pageLoaded){
            webView.reload();
        }else{
            loadList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try{
            menuInflater.inflate(R.menu.main_menu, menu);
        }catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
            e.getStackTrace();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_share:
                pageHelper.shareApp();
                break;
            case R.id.action_rate:
                pageHelper.rateApp();
                break;
            case R.id.action_refresh:
                reloadPage();
                break;
            case R.id.policy:
                // Asks the helper to open the policy page with the given browser package.
                pageHelper.openLink("com.android.chrome","https://rates-feed.example/privacy.html");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void loadList(){
        // The version number is sent as the v query parameter, so the address ends in v=5.
        final int version_number = 5;
        String mUrl = "https://rates-feed.example/m_live_forex?v=" + version_number;
        if (isNetworkAvailable()){
            pageLoaded = true;
            showWebView();
            setupWebView(mUrl);
        }else{
            showNoNetwork();
        }
    }

    private boolean isNetworkAvailable() {
        // Online means an active network exists that is both available and connected. A missing
        // connectivity service counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * The spinner is stopped even when the web view is missing, so a refresh gesture does not stay
     * spinning.
     */
    private void showNoNetwork(){
        if(webView != null) {
            webView.setVisibility(View.GONE);
            assert noNetLayout != null;
            noNetLayout.setVisibility(View.VISIBLE);
        }
        stopRefreshing();
    }

    /**
     * Also called on each page start, which hides the offline panel once a retry gets through.
     */
    private void showWebView(){
        if(webView != null) {
            webView.setVisibility(View.VISIBLE);
            assert noNetLayout != null;
            noNetLayout.setVisibility(View.GONE);
        }
    }

    private void startRefreshing(){
        swipeRefresh.setRefreshing(true);
    }

    private void stopRefreshing(){
        swipeRefresh.setRefreshing(false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupWebView(String mUrl){
        if (webView != null) {
            webView.setWebViewClient(new ListWebViewClient());
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new WebAppInterface(getContext()), "JSInterface");
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(mUrl);
        }
    }

    // Back goes back in the web view; a second press within two seconds finishes the activity
    boolean backPressed;
    /**
     * Trace: on a detail page, the first Back down goes back, renames the tab, shows a toast and
     * arms backPressed. A second Back down within 2000 ms finishes the activity; after that time
     * the flag is disarmed. With no history, Back finishes at once.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Back, down or up, is reported as handled; other keys are not.
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN){
                if(backPressed)
                {
                    getActivity().finish();
                    return true;
                }
                if(webView != null && webView.canGoBack()) {
                    if(listTab != null){
                        listTab.setText("All List");
                    }
                    webView.goBack();
                    backPressed = true;
                }else {
                    getActivity().finish();
                    return true;
                }

                // Without a context the toast cannot be shown. The method then returns false, so
                // the activity also runs its default handling after the web view has already gone
                // back.
                if (getContext() == null) return false;
                Toast.makeText(getContext(), "Click again to exit", Toast.LENGTH_SHORT).show();

                // The Handler binds to the calling thread's looper, which is the UI thread for key
                // events, so the reset runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 2000);

            }
            // Back up events, and a Back down that went back, end here as handled.
            return true;
        }
        return false;
    }

    @Override
    public void attachTabLayout(TabLayout tabLayout){
        // Always takes the first tab, whichever page this fragment fills; back navigation and
        // detail titles change its text.
        listTab = tabLayout.getTabAt(0);
    }

    public boolean isFavoriteClicked(){
        return favoriteClicked;
    }

    /**
     * Page script calls these methods on a WebView background thread, not the UI thread. Favorites
     * live in the list_save preferences under the key list_ plus the position, so position 3 is
     * stored as list_3.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public boolean add_fav_list(int pos, String s_name){
            SharedPreferences mPrefs = mContext.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            // An entry already stored for the same position is overwritten. apply writes
            // asynchronously, and true is returned without waiting for the write.
            mEditor.putString("list_" + pos, s_name);
            mEditor.apply();
            return true;
        }

        @JavascriptInterface
        public void fav_icon_click(int i){
            // The argument is ignored; any call marks a click.
            favoriteClicked = true;
        }

        @JavascriptInterface
        public void detail_page_title(String s){
            detailTitle = s;
            hasDetailTitle = true;
        }

        @JavascriptInterface
        public boolean remove_fav_list(int pos, String s_name){
            SharedPreferences mPrefs = mContext.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            // Only the position picks the entry; s_name is not used.
            mEditor.remove("list_" + pos);
            mEditor.apply();
            return true;
        }

        @JavascriptInterface
        public boolean is_add_in_fav(int pos){
            SharedPreferences mPrefs = mContext.getSharedPreferences("list_save", Context.MODE_PRIVATE);
            String mStr = mPrefs.getString("list_"+ pos, "");
            assert mStr != null;
            // True means a name is stored for pos; false means nothing, or an empty name, is
            // stored.
            return !mStr.isEmpty();
        }

        @JavascriptInterface
        public String get_fav_list_new(){
            // Delegates to the helper with the key prefix #symbol_.
            return pageHelper.buildFavoriteList("#symbol_");
        }

        // open a link in the given browser
        @JavascriptInterface
        public void open_link(String browser, String uri_link){
            pageHelper.openLink(browser, uri_link);
        }

        // set value in preferences
        @JavascriptInterface
        public void set_value_pref(String pref, String value){
            pageHelper.putPref(pref, value);
        }

        // get value in preferences
        @JavascriptInterface
        public String get_value_pref(String pref){
            return pageHelper.getPref(pref);
        }
        // get value in preferences
        @JavascriptInterface
        public boolean get_value_pref_state(String pref){
            return pageHelper.getBoolPref(pref);
        }

        // set value in preferences
        @JavascriptInterface
        public void set_value_pref_int(String pref, int value){
            pageHelper.putIntPref(pref, value);
        }

        // get value in preferences
        @JavascriptInterface
        public int get_value_pref_int(String pref){
            return pageHelper.getIntPref(pref);
        }

        // show dialog
        @JavascriptInterface
        public void show_message(String message, String title){
            pageHelper.showDialog(message, title);
        }
    }

    /**
     * Drives the spinner and panels from page events and sends every link through openUrl.
     */
    private class ListWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each page start, reloads included, so a refresh from the menu or the button
            // also shows the spinner.
            startRefreshing();
            showWebView();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url){
            stopRefreshing();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failed page, not one of its images or scripts, shows the offline panel.
            if (!request.isForMainFrame()) return;
            // The offline panel also serves as the error view; on API 23 and up its text shows the
            // error description.
            showNoNetwork();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorText.setText("Error: " + error.getDescription().toString());
            }
            super.onReceivedError(view, request, error);
        }

        // Pages of the feed stay in the web view; other links open in an outside app
        private void openUrl(WebView view, String url) {
            // Example: https on the page host in any letter case stays here. http on the same
            // host, or any other host, goes out as an ACTION_VIEW intent.
            Uri uri = Uri.parse(url);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && PAGE_HOST.equalsIgnoreCase(uri.getHost())) {
                view.loadUrl(url);
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // When no app can open the link, the exception is caught and the tap does nothing.
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getStackTrace();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true means the web view never navigates on its own: openUrl either loads
            // the page itself or hands it off.
            openUrl(view, url);

            // A title the page posted before the click moves onto the tab and is cleared. With no
            // tab attached, it stays pending for a later click.
            if(hasDetailTitle){
                if(listTab != null){
                    listTab.setText(detailTitle);
                    detailTitle = "";
                    hasDetailTitle = false;
                }
            }

            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below Lollipop the link is not opened at all, yet true is still returned and the
            // title handling still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                openUrl(view, request.getUrl().toString());
            }

            if(hasDetailTitle){
                if(listTab != null){
                    listTab.setText(detailTitle);
                    detailTitle = "";
                    hasDetailTitle = false;
                }
            }

            return true;
        }
    }

}
