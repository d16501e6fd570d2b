/*
 * Shows the documentation web page for one robot inside a WebView. The caller must set robot
 * before the view is created, because onCreateView appends robot.id to the base address and loads
 * it at once. JavaScript and cookies are enabled and caching is off, and file downloads are handed
 * to other apps through a view intent. Each resume asks the shared Wemo instance to fetch all
 * alarms for the robot, while the listener callbacks here do nothing with updates.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DocumentFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;

    private WebView webView = null;

    LayoutInflater inflater = null;

    /**
     * The page address is this prefix followed by the robot id; an id of "r1" gives the prefix
     * plus "r1".
     */
    private static final String BASE_URL = "https://backend.example/#documentation/";

    public RobotTreeNode robot = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        webView = view.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links clicked in the page load inside this WebView instead of
        // opening an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // App cache off and LOAD_NO_CACHE together make each load fetch the documentation from the
        // network rather than from stored copies.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Handle non browser downloads
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Downloads are passed to another app as an ACTION_VIEW intent rather than shown
                // in the WebView. When no app views the file type, the page stays as it is.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is a process-wide instance, so this setting applies to every WebView in
        // the app, not only this one.
        cookieManager.setAcceptCookie(true);

        // robot must already be non-null here, or reading robot.id throws a NullPointerException.
        webView.loadUrl(BASE_URL + this.robot.id);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle("Documentation");
        }

        return view;
    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {
        if (robot.id.equalsIgnoreCase(robotId)) {
        }
    }

    @Override
    public void onActiveAlarmUpdated() {
    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onRobotTreeUpdated() {
    }

    @Override
    public void onTermsFileUpdated(String url) {
    }

    @Override
    public void onUserSettingsUpdated() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alarm request is sent on every resume; its results come back through the IFragment
        // callbacks, which this fragment leaves empty.
        Wemo.getInstance().getAllAlarms(robot.id);
    }

}
