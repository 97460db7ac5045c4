/*
 * Opens the store page named by the Market28508_sublink string resource, choosing the store by
 * which market WebLinkOpener reports. Each branch builds a primary URL and a second URL and passes
 * both to WebLinkOpener.openLink. Amazon uses a product id taken from the sublink, Nook uses a
 * link WebLinkOpener builds, and any other case uses Play Store URLs.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.widget.Toast;

public class Market28508 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market28508_sublink);

        if (WebLinkOpener.isAmazonMarket()) {
            String productId = WebLinkOpener.getAmazonProductId(sublink);
            if (productId.length() > 0) {
                // Open link in Amazon app
                String amazonURL = "amzn://apps/" + productId;
                String fallbackAmazonURL = "http://www.amazon.com/gp/mas/dl/" + productId;
                WebLinkOpener.openLink(context, amazonURL, fallbackAmazonURL);
            }
            else {
                // Cannot determine correct market link
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (WebLinkOpener.isNookMarket()) {
            String nookURL = WebLinkOpener.getNookLink(context, sublink);
            // A null or empty Nook link does nothing at all: no toast is shown, unlike the Amazon
            // branch.
            if (nookURL != null && !nookURL.equals("")) {
                WebLinkOpener.openLink(context, nookURL, nookURL);
            }
        }
        else {
            // Use generic Android Market code
            String marketURL = "market://" + sublink;
            String defaultMarketURL;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                defaultMarketURL = "http://play.google.com/store/apps/" + sublink;
            }
            else if (sublink.startsWith("dev?")){
                defaultMarketURL = "https://play.google.com/store/apps/" + sublink;
            }
            else {
                defaultMarketURL = "http://play.google.com/store/" + sublink;
            }
            WebLinkOpener.openLink(context, marketURL, defaultMarketURL);
        }

    }
}
