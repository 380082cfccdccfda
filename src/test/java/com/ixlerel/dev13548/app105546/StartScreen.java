package com.ixlerel.dev13548.app105546;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire leaves it out): starts the launcher, or the screen -Dscreen names, in
 * Robolectric and prints what it shows. Run with: mvn -q test -Dtest=StartScreen [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Rule
    public final Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        final String screen = System.getProperty("screen", "Audioplayer_1578650393_1239174b56");
        final Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName("com.ixlerel.dev13548.app105546." + screen);
        final Activity activity = host.start(screenClass);
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            System.out.println("  [" + view.getContentDescription() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
