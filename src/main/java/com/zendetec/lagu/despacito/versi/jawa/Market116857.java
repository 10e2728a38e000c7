/*
 * Opens the store page named by the Market116857_sublink resource. It uses the Amazon appstore, an
 * alternate market, or Google Play, each through AndromoUtils with a web URL as fallback.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.widget.Toast;

public class Market116857 {
	public void runIntent(Context context) {
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Market116857_sublink);				
		
		if (AndromoUtils.isAmazonMarket()) {
			String id = AndromoUtils.extractAppId(sublink);
			// An empty id means no app link could be taken from the sublink, so the user gets a
			// toast instead.
			if (id.length() > 0) {
				AndromoUtils.openUrlWithFallback(context, "amzn://apps/"+id, "http://www.amazon.com/gp/mas/dl/"+id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (AndromoUtils.isAlternateMarket()) {
			String urlUriFromSubLink = AndromoUtils.getAlternateMarketUrl(context, sublink);
			if (urlUriFromSubLink != null && !urlUriFromSubLink.equals("")) {
				AndromoUtils.openUrlWithFallback(context, urlUriFromSubLink, urlUriFromSubLink);
			}
		} else {
				// use "play.google.com/store/apps" only for "details?" and "developer?" sub links
				AndromoUtils.openUrlWithFallback(context, "market://"+sublink,
					(!sublink.startsWith("details?") && !sublink.startsWith("developer?")) ?
						"http://play.google.com/store/"+sublink :
						"http://play.google.com/store/apps/"+sublink
						);
		}
	}
	
	public Market116857() {
	}
}
