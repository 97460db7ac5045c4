/*
 * Shows one feed item as a pager page. newInstance packs the title, link, content, date and
 * link-in-app flag into the fragment's arguments. onCreateView unpacks them into the two text
 * views and the web view. The refresh menu item later reloads that same web view.
 */
package com.mivorio.dev137436.app381591;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One page of the detail pager: the item's title and date over its content in an
 * ExtendedWebView, or over the item's link loaded in the app.
 */
public class RSSContentFragment extends Fragment {
    /**
     * Set in onCreateView and kept for onOptionsItemSelected. It is null until the view exists,
     * which is why that method checks for null.
     */
    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String url, String content, String dateText,
                                       boolean openLinkInApp) {
        // The values go in the arguments rather than in fields, so they survive the system
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("content", content);
        args.putString("date", dateText);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link-in-app menu's refresh reaches the page shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        String url = args.getString("url");
        if (args.getBoolean("openLinkInApp")) {
            // A plain WebViewClient keeps link navigation inside this web view instead of handing
            // each clicked link to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        } else {
            // The item's link serves as the base URL, so relative links and images in the content
            // resolve against the item's own page.
            webView.loadDataWithBaseURL(url, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
