package com.ixlerel.dev13548.app105546;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. Which store a build targets is a build setting: the Play store unless
 * AMAZON_BUILD or ALTERNATE_MARKET_LINK says otherwise.
 */
final class MarketIntents {

    static final boolean AMAZON_BUILD = false;
    /** Link of the alternate market, with %s for the sublink; empty when the build has none. */
    static final String ALTERNATE_MARKET_LINK = "";

    private MarketIntents() {
    }

    static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    static boolean isAlternateMarketBuild() {
        return ALTERNATE_MARKET_LINK.length() > 0;
    }

    /** The value of the id parameter of a sublink such as details?id=..., or "" when it has none. */
    static String getAmazonId(String sublink) {
        // Example: "details?id=com.example.app" gives "com.example.app".
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    static String getAlternateMarketLink(Context context, String sublink) {
        // ALTERNATE_MARKET_LINK must hold exactly one %s for the sublink.
        return String.format(ALTERNATE_MARKET_LINK, sublink);
    }

    /** Opens marketLink in a store app, or webLink in a browser when no app takes marketLink. */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        try {
            context.startActivity(viewIntent(marketLink));
        } catch (ActivityNotFoundException e) {
            // The web link has no catch, so a failure here reaches the caller.
            context.startActivity(viewIntent(webLink));
        }
    }

    private static Intent viewIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Needed when context is not an Activity, since starting an activity from another context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
