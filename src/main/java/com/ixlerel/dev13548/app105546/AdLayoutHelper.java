package com.ixlerel.dev13548.app105546;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network helper: ad services are not part of this build and the screens ask
 * for the network "none", so no ad is shown and the ad layout stays empty and hidden.
 */
final class AdLayoutHelper {

    private AdLayoutHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        // A hidden layout takes no room on the screen; a null layout is skipped.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Forgets the ads loaded so far; with no ads there is nothing to forget. */
    static void reset() {
    }
}
