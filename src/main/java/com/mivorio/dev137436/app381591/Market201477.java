package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.widget.Toast;

public class Market201477 {
    public void runIntent(Context context) {
        final String sublink = context.getApplicationContext().getResources().getString(R.string.Market201477_sublink);
        if (WebLinkOpener.isAmazonMarket()) {
            String productId = WebLinkOpener.getAmazonProductId(sublink);
            // An empty product id means none could be extracted from the sublink.
            if (productId.length() > 0) {
                WebLinkOpener.openLink(context, "amzn://apps/" + productId, "http://www.amazon.com/gp/mas/dl/" + productId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (WebLinkOpener.isNookMarket()) {
                String resolved = WebLinkOpener.getNookLink(context, sublink);
                // A null or empty resolved link opens nothing and shows no message.
                if ((resolved != null) && (!resolved.equals(""))) {
                    WebLinkOpener.openLink(context, resolved, resolved);
                }
            } else {
                String playUri;
                String webUri;
                if ((sublink.startsWith("details?")) || (sublink.startsWith("developer?"))) {
                    playUri = "market://" + sublink;
                    webUri = "http://play.google.com/store/apps/" + sublink;
                } else {
                    if (sublink.startsWith("dev?")) {
                        playUri = "market://" + sublink;
                        webUri = "https://play.google.com/store/apps/" + sublink;
                    } else {
                        playUri = "market://" + sublink;
                        webUri = "http://play.google.com/store/" + sublink;
                    }
                }
                WebLinkOpener.openLink(context, playUri, webUri);
            }
        }
    }
}
