/*
 * Robolectric tests that start MainActivity, reach into its pager adapter for the All List and
 * Favorite fragments, and drive each page's WebView client, JavaScript bridge, pull-to-refresh
 * listener, tabs, back key and menu. Each test calls start() first, because the cached fields and
 * every helper read the activity it builds. Outcomes are read from shadow state: the last loaded
 * URL, reload and go-back counts, the app's queue of started intents, toasts and dialogs. Shared
 * preferences are the channel between the two bridges and the pages, so several tests seed or read
 * them directly.
 */
package quamevex.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the All List page is expected to load.
     */
    private static final String ALL_LIST_URL = "https://rates-feed.example/m_live_forex?v=5";
    /**
     * The Favorite page's address with an empty ids list, which is what it loads when no
     * favourites are saved.
     */
    private static final String FAVORITE_URL = "https://ratesfeed.example/m_live_forex?ids=&v=5";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These four fields are set by start() and go stale after a recreate, so any test that
     * recreates must read them again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SignalsPagerAdapter pages;
    private TabLayout tabs;

    private void start() {
        // setup() runs the activity through create, start, resume and visible, so both pages have
        // views before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The adapter is cast to SignalsPagerAdapter because the tests read its allListFragment
        // and favoriteFragment fields directly.
        pages = (SignalsPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        tabs = activity.findViewById(R.id.home_tabs);
    }

    /**
     * Needs the page's view to exist; before the fragment has created it, getView() gives null and
     * this throws.
     */
    private static WebView web(Fragment page) {
        return page.getView().findViewById(R.id.webView);
    }

    private static String loaded(Fragment page) {
        // Gives null when the WebView has loaded nothing, which the offline test relies on.
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    private AllListFragment.WebAppInterface allBridge() {
        // Fetches the object the page registered under the JSInterface name; the cast fails if the
        // page registers another type.
        return (AllListFragment.WebAppInterface) shadowOf(web(pages.allListFragment)).getJavascriptInterface("JSInterface");
    }

    private AllListFragment2.JsBridge favoriteBridge() {
        return (AllListFragment2.JsBridge) shadowOf(web(pages.favoriteFragment)).getJavascriptInterface("JSInterface");
    }

    /**
     * Minimal request: only the URL and the main-frame flag matter here, and the flag is what
     * separates a page failure from a failed subresource.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Navigates the page's WebView to url, as a WebView asks its client on API 24 and later. */
    private static boolean navigate(Fragment page, String url) {
        WebView view = web(page);
        // Calls the client directly, and its return value tells whether the client handled the URL
        // itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
    }

    private static SwipeRefreshLayout.OnRefreshListener pullListener(Fragment page) throws Exception {
        // SwipeRefreshLayout is read through reflection so onRefresh can be fired without a touch
        // gesture; if the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(page.getView().findViewById(R.id.pullToRefresh));
    }

    private boolean back() {
        // Sends only the down event; the return value says whether the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Registers a browser that resolves ACTION_VIEW on this URI, so that once
     * checkActivities(true) is on, starting such an intent succeeds instead of throwing.
     */
    private void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private Intent nextStarted() {
        // Pops the oldest started intent, and gives null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startShowsTitleTabsAndBothPages() {
        start();

        assertEquals(activity.getString(R.string.app_title), activity.getTitle().toString());
        assertEquals(2, tabs.getTabCount());
        assertEquals("All List", tabs.getTabAt(0).getText());
        assertEquals("Favorite", tabs.getTabAt(1).getText());

        assertEquals(ALL_LIST_URL, loaded(pages.allListFragment));
        assertNotNull(shadowOf(web(pages.allListFragment)).getJavascriptInterface("JSInterface"));
        // The Favorite page has a view even though its tab is not shown, because ViewPager keeps
        // the neighbouring page created.
        assertNotNull(pages.favoriteFragment.getView());

        // After a rotation the adapter, tabs and keys use the pages that the fragment manager restored.
        controller.recreate();
        // recreate() makes a new activity, so the activity and adapter are read again before use.
        activity = controller.get();
        pages = (SignalsPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        assertTrue(pages.allListFragment.isAdded() && pages.favoriteFragment.isAdded());
        // With no history on the restored page, a single back is expected to finish the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favoritePageLoadsTheSavedIds() {
        app.getSharedPreferences("list_save", 0).edit()
                .putString("list_3", "EURUSD").putString("list_17", "GBPUSD").putString("other", "x").commit();
        start();

        String url = loaded(pages.favoriteFragment);
        String prefix = "https://ratesfeed.example/m_live_forex?ids=";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("&v=5"));
        String ids = url.substring(prefix.length(), url.length() - "&v=5".length());
        // Compared as sets because the order of the saved entries is not fixed; list_3 and list_17
        // may appear as 3,17 or as 17,3.
        assertEquals(new HashSet<>(Arrays.asList("3", "17")), new HashSet<>(Arrays.asList(ids.split(","))));
    }

    @Test
    public void offlinePagesShowThePanelRetryLoadsAndErrorsAreShown() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The live network is kept so it can be restored after the offline check.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();

        for (Fragment page : new Fragment[] {pages.allListFragment, pages.favoriteFragment}) {
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.no_net).getVisibility());
            assertEquals(View.GONE, web(page).getVisibility());
            // Offline, neither page is expected to try a load at all.
            assertNull(loaded(page));
        }

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        for (Fragment page : new Fragment[] {pages.allListFragment, pages.favoriteFragment}) {
            // The retry button reloads only once the network is back, hiding the panel and showing
            // the WebView.
            page.getView().findViewById(R.id.refresh_id).performClick();
            assertEquals(View.GONE, page.getView().findViewById(R.id.no_net).getVisibility());
            assertEquals(View.VISIBLE, web(page).getVisibility());
        }
        assertEquals(ALL_LIST_URL, loaded(pages.allListFragment));
        assertEquals(FAVORITE_URL, loaded(pages.favoriteFragment));

        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        for (Fragment page : new Fragment[] {pages.allListFragment, pages.favoriteFragment}) {
            WebView view = web(page);
            // A failed image leaves the page shown; a failed page shows the panel.
            shadowOf(view).getWebViewClient().onReceivedError(view, request("https://cdn.example/logo.png", false), error);
            assertEquals(View.VISIBLE, view.getVisibility());
            // A main-frame failure shows the panel with the description after an Error: prefix.
            shadowOf(view).getWebViewClient().onReceivedError(view, request(ALL_LIST_URL, true), error);
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.no_net).getVisibility());
            assertEquals("Error: net::ERR_NAME_NOT_RESOLVED",
                    ((TextView) page.getView().findViewById(R.id.page_error)).getText().toString());
        }
    }

    @Test
    public void refreshReloadsAsEachPageSaysWhileTheSpinnerFollowsThePage() throws Exception {
        start();
        AllListFragment all = pages.allListFragment;
        pullListener(all).onRefresh();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        all.getView().findViewById(R.id.refresh_id).performClick();
        // Pull, menu refresh and retry button each reload the All List page once, giving 3.
        assertEquals(3, shadowOf(web(all)).getReloadInvocations());

        // With history the Favorite page reloads; without, it loads the favourites again and
        // clears history once that page finishes.
        AllListFragment2 favorite = pages.favoriteFragment;
        WebView favoriteWeb = web(favorite);
        shadowOf(favoriteWeb).setCanGoBack(true);
        pullListener(favorite).onRefresh();
        // With history the Favorite page reloads in place.
        assertEquals(1, shadowOf(favoriteWeb).getReloadInvocations());
        shadowOf(favoriteWeb).setCanGoBack(false);
        navigate(favorite, "https://ratesfeed.example/detail/3");
        // With no history after the detail navigation, retry loads the favourites address again
        // instead of reloading the detail page.
        favorite.getView().findViewById(R.id.refresh_id).performClick();
        assertEquals(FAVORITE_URL, loaded(favorite));
        // Clearing history waits for that load to finish, so nothing is cleared yet.
        assertFalse(shadowOf(favoriteWeb).wasClearHistoryCalled());

        SwipeRefreshLayout spinner = favorite.getView().findViewById(R.id.pullToRefresh);
        WebViewClient client = shadowOf(favoriteWeb).getWebViewClient();
        client.onPageStarted(favoriteWeb, FAVORITE_URL, null);
        assertTrue(spinner.isRefreshing());
        client.onPageFinished(favoriteWeb, FAVORITE_URL);
        assertFalse(spinner.isRefreshing());
        // Finishing the load both stops the spinner and clears the history left from the detail
        // page.
        assertTrue(shadowOf(favoriteWeb).wasClearHistoryCalled());

        SwipeRefreshLayout allSpinner = all.getView().findViewById(R.id.pullToRefresh);
        shadowOf(web(all)).getWebViewClient().onPageStarted(web(all), ALL_LIST_URL, null);
        // The All List spinner follows its own page the same way.
        assertTrue(allSpinner.isRefreshing());
        shadowOf(web(all)).getWebViewClient().onPageFinished(web(all), ALL_LIST_URL);
        assertFalse(allSpinner.isRefreshing());
    }

    @Test
    public void bridgesKeepFavouritesForBothPages() {
        start();
        AllListFragment.WebAppInterface all = allBridge();
        AllListFragment2.JsBridge favorite = favoriteBridge();

        assertFalse(favorite.is_add_in_fav(3));
        assertTrue(all.add_fav_list(3, "EURUSD"));
        // A favourite added through either bridge is seen by the other, so both bridges share one
        // store.
        assertTrue(favorite.is_add_in_fav(3));
        assertTrue(favorite.add_fav_list(5, "GBPUSD"));
        assertTrue(all.is_add_in_fav(5));
        assertEquals(new HashSet<>(Arrays.asList("#symbol_3", "#symbol_5")),
                new HashSet<>(Arrays.asList(all.get_fav_list_new().split(","))));

        assertTrue(favorite.remove_fav_list(3, "EURUSD"));
        assertFalse(all.is_add_in_fav(3));
        assertEquals("#symbol_5", favorite.get_fav_list());
        assertTrue(all.remove_fav_list(5, "GBPUSD"));
        assertFalse(favorite.is_add_in_fav(5));
        // An empty list gives the empty string rather than null.
        assertEquals("", all.get_fav_list_new());
    }

    @Test
    public void bridgesKeepSettingsShowMessagesAndOpenLinks() {
        start();
        AllListFragment.WebAppInterface all = allBridge();
        AllListFragment2.JsBridge favorite = favoriteBridge();

        all.set_value_pref("theme", "dark");
        // A string set through one bridge is read by the other; a missing key gives the empty
        // string, and a missing int gives 0.
        assertEquals("dark", favorite.get_value_pref("theme"));
        assertEquals("", all.get_value_pref("missing"));
        favorite.set_value_pref_int("count", 4);
        assertEquals(4, all.get_value_pref_int("count"));
        assertEquals(0, favorite.get_value_pref_int("missing"));
        app.getSharedPreferences("cross", 0).edit().putBoolean("shown", true).commit();
        // The flag is written straight into the cross preferences file, so get_value_pref_state is
        // expected to read that file.
        assertTrue(all.get_value_pref_state("shown"));
        assertFalse(favorite.get_value_pref_state("missing"));

        // The first argument is the message and the second the title, and the dialog gets a single
        // Close button.
        all.show_message("Rates updated", "Notice");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Rates updated", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        favorite.show_message("Saved", "Favorite");
        assertEquals("Favorite", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(app).checkActivities(true);
        resolvable("https://example.org/app");
        // Only the second, web address resolves, so the started intent carries it.
        all.open_link("market://details?id=app", "https://example.org/app");
        assertEquals("https://example.org/app", nextStarted().getDataString());
        resolvable("market://details?id=app");
        favorite.open_link("market://details?id=app", "https://example.org/app");
        // Once the first URI resolves, it is opened in preference to the second.
        assertEquals("market://details?id=app", nextStarted().getDataString());
    }

    @Test
    public void tabSwitchMovesKeysAndTitlesAndReloadsTheOtherPageAfterAFavouriteClick() {
        start();
        AllListFragment all = pages.allListFragment;
        AllListFragment2 favorite = pages.favoriteFragment;
        navigate(favorite, "https://ratesfeed.example/detail/3");

        allBridge().fav_icon_click(3);
        // A favourite click on the All List page does not reload the Favorite page at once.
        assertEquals("https://ratesfeed.example/detail/3", loaded(favorite));
        tabs.getTabAt(1).select();
        // Selecting the Favorite tab after that click loads the favourites address.
        assertEquals(FAVORITE_URL, loaded(favorite));

        // Keys and the tab title now go to the Favorite page.
        shadowOf(web(favorite)).setCanGoBack(true);
        favoriteBridge().detail_page_title("EUR/USD");
        navigate(favorite, "https://ratesfeed.example/detail/4");
        // The title passed through the bridge reaches the tab only on the next navigation inside
        // the view.
        assertEquals("EUR/USD", tabs.getTabAt(1).getText());
        back();
        // Back goes to the selected page's WebView only and resets that tab's title.
        assertEquals(1, shadowOf(web(favorite)).getGoBackInvocations());
        assertEquals(0, shadowOf(web(all)).getGoBackInvocations());
        assertEquals("Favorite", tabs.getTabAt(1).getText());

        tabs.getTabAt(0).select();
        // Switching back to All List reloads it only after a favourite click on the other page.
        assertEquals(0, shadowOf(web(all)).getReloadInvocations());
        favoriteBridge().fav_icon_click(4);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        // The click on the Favorite page leads to exactly one All List reload when its tab is
        // selected again.
        assertEquals(1, shadowOf(web(all)).getReloadInvocations());
    }

    @Test
    public void linksOnThePageHostStayInTheViewAndOthersOpenOutside() {
        start();
        AllListFragment all = pages.allListFragment;
        // Host matching ignores case, so a mixed-case feed host stays in the view, the client
        // returns true, and no intent is started.
        assertTrue(navigate(all, "https://Rates-Feed.example/pair/EURUSD"));
        assertEquals("https://Rates-Feed.example/pair/EURUSD", loaded(all));
        assertNull(nextStarted());

        // The same host over plain http is sent outside as well, so both the scheme and the host
        // must match to stay in the view.
        for (String outside : new String[] {"http://rates-feed.example/pair", "https://news.example/story"}) {
            navigate(all, outside);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Outside links start a browsable ACTION_VIEW intent carrying the exact address, and
            // the page does not move.
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(outside, intent.getDataString());
        }
        assertEquals("https://Rates-Feed.example/pair/EURUSD", loaded(all));

        AllListFragment2 favorite = pages.favoriteFragment;
        navigate(favorite, "https://ratesfeed.example/pair/GBPUSD");
        assertEquals("https://ratesfeed.example/pair/GBPUSD", loaded(favorite));
        // The Favorite page keeps its own feed host in the view and sends the All List host
        // outside.
        navigate(favorite, "https://rates-feed.example/pair");
        assertEquals("https://rates-feed.example/pair", nextStarted().getDataString());

        allBridge().detail_page_title("EUR/USD");
        assertEquals("All List", tabs.getTabAt(0).getText());
        navigate(all, "https://rates-feed.example/pair/EURUSD");
        // The title is stored by the bridge and shown on the tab only once an in-view navigation
        // happens.
        assertEquals("EUR/USD", tabs.getTabAt(0).getText());
    }

    @Test
    public void backGoesBackInHistoryThenASecondBackWithinTwoSecondsFinishes() {
        start();
        WebView view = web(pages.allListFragment);
        shadowOf(view).setCanGoBack(true);
        tabs.getTabAt(0).setText("EUR/USD");

        // The page takes back; other keys go on to Android.
        assertTrue(back());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("All List", tabs.getTabAt(0).getText());
        // A back with history goes back, restores the tab title and opens a two-second window
        // announced by the toast.
        assertEquals("Click again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Idling two seconds closes the window, so the next back only goes back again and reopens
        // it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        back();
        assertEquals(2, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // A back inside the window finishes the activity.
        back();
        assertTrue(activity.isFinishing());

        start();
        // Without history, one back finishes at once and never calls goBack.
        back();
        assertEquals(0, shadowOf(web(pages.allListFragment)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSharesRatesAndOpensThePrivacyPolicy() {
        start();
        String store = "http://play.google.com/store/apps/details?id=quamevex.signals";

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser wrapping a plain-text ACTION_SEND whose text ends with the app's
        // store listing address.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        shadowOf(app).checkActivities(true);
        resolvable(store);
        resolvable("https://rates-feed.example/privacy.html");
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // With only the web listing resolvable, rating opens it and shows the thank-you toast.
        assertEquals(store, nextStarted().getDataString());
        assertEquals("Thank you for your Rating", ShadowToast.getTextOfLatestToast());
        resolvable("market://details?id=quamevex.signals");
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // Once the market URI resolves, rating opens it in preference to the web listing.
        assertEquals("market://details?id=quamevex.signals", nextStarted().getDataString());

        shadowOf(activity).clickMenuItem(R.id.policy);
        // The policy item opens the privacy page registered as resolvable above.
        assertEquals("https://rates-feed.example/privacy.html", nextStarted().getDataString());
    }
}
