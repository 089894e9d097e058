/*
 * Opens the store page named by a string resource in whichever store MarketUtils detects: Amazon
 * by app ID, Samsung by a converted link, otherwise a market URI with an HTTP Play fallback.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market96664 {

	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		Resources appResources = appContext.getResources();
		String sublink = appResources.getString(R.string.Market96664_sublink);
		
		if (MarketUtils.isAmazonStore()) {
			String asinToken = MarketUtils.getAmazonId(sublink);
			// An empty Amazon ID shows a toast instead, while the Samsung branch does nothing on a
			// null or empty link.
			if (asinToken.length() > 0) {
				MarketUtils.openMarketLink(context, "amzn://apps/" + asinToken, "http://www.amazon.com/gp/mas/dl/" + asinToken);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isSamsungStore()) {
			String samsungSubLink = MarketUtils.getSamsungLink(context, sublink);
			if (samsungSubLink != null && !samsungSubLink.equals("")) {
				MarketUtils.openMarketLink(context, samsungSubLink, samsungSubLink);
			}
		} else {
			// Example: details?id=x falls back to play.google.com/store/apps/details?id=x, while
			// other sublinks go directly under store/.
			MarketUtils.openMarketLink(context, "market://" + sublink,
			         sublink.startsWith("details?") || sublink.startsWith("developer?") ?
			        		 "http://play.google.com/store/apps/"+ sublink : "http://play.google.com/store/"+sublink);
		}
	}
}
