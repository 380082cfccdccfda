/*
 * Opens the store page named by a sublink string resource. It picks Amazon, an alternate market or
 * Google Play from the MarketIntents build checks, and passes openMarketLink an app-scheme link
 * along with a web link.
 */
package com.ixlerel.dev13548.app105546;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1578681903_2405009141 {

	public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1578681903_2405009141_sublink);
		if (MarketIntents.isAmazonBuild()) {
			String amazonId = MarketIntents.getAmazonId(sublink);
			// An empty Amazon id shows a short toast instead of opening a link.
			if (amazonId.length() > 0) {
                MarketIntents.openMarketLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			return;
		} 

		if (MarketIntents.isAlternateMarketBuild()) {
            String link = MarketIntents.getAlternateMarketLink(context, sublink);
			// A null or empty alternate link opens nothing and shows no message.
			if (link != null && !link.equals(""))
				MarketIntents.openMarketLink(context, link, link);
			return;
		}
		
		String marketLink;
		
		if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			marketLink = "http://play.google.com/store/apps/" + sublink;
		else if (sublink.startsWith("dev?"))
			marketLink = "https://play.google.com/store/apps/" + sublink;
		else
			marketLink = "http://play.google.com/store/" + sublink;
        MarketIntents.openMarketLink(context, "market://" + sublink, marketLink);
	}
}
