package com.mivorio.dev341420.app387170;

import android.content.Context;
import android.widget.Toast;

public class Market126589 {
    public void runIntent(Context context)
    {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market126589_sublink);
        if (MarketUtils.isAmazonAppstore(appContext))
        {
            // Amazon appstore: try to open this link natively using the amzn: protocol
            String id = MarketUtils.getAmazonProductId(sublink);
            // An empty id means the sublink held no usable product id.
            if (id.length() > 0)
            {
                // Prefer to open link using amzn protocol, falling back to the web page
                MarketUtils.openUri(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            }
            else
            {
                // No product id, so display a message that the link could not be handled.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketUtils.hasMappedMarket(appContext))
        {
            String targetUri = MarketUtils.getMarketUri(context, sublink);
            // Nothing is opened and no message is shown when the mapped market yields no URI.
            if ((targetUri == null) || (targetUri.equals(""))) return;
            MarketUtils.openUri(context, targetUri, targetUri);
        }
        else
        {
            // Open the link with the market: protocol, falling back to the web page.
            MarketUtils.openUri(context, "market://" + sublink, (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) ? ("http://play.google.com/store/" + sublink) : ("http://play.google.com/store/apps/" + sublink));
        }
    }
}
