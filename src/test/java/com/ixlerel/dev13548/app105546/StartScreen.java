package com.ixlerel.dev13548.app105546;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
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
 * Robolectric, runs the services it starts and prints what it shows. Run with: mvn -q test
 * -Dtest=StartScreen [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Rule
    public final Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Without -Dscreen, the launcher screen is started.
        final String screen = System.getProperty("screen", "Audioplayer_1578650393_1239174b56");
        final Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName("com.ixlerel.dev13548.app105546." + screen);
        final Activity activity = host.start(screenClass);
        runStartedServices();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Runs each service the screen starts, in turn, as Android does (Audio 4's playlist manager: its
     * LOAD, then the EXPAND the screen asks for), until none is left. AudioService and
     * AudioCacheService, already running, take theirs (their binds, listed too, have no action);
     * any other runs until it stops itself.
     */
    private void runStartedServices() throws Exception {
        // Each call takes one started intent off the queue, so services started by these services
        // are run too.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            final String name = next.getComponent().getClassName();
            final boolean audio = name.equals(AudioService.class.getName());
            if (audio || name.equals(AudioCacheService.class.getName())) {
                // Binds are listed as well but carry no action, so they are not passed on as
                // commands.
                if (next.getAction() != null) {
                    (audio ? host.audioService() : host.cacheService()).onStartCommand(next, 0, 1);
                }
            } else {
                final Service service = host.service(Class.forName(name).asSubclass(Service.class), next);
                service.onStartCommand(next, 0, 1);
                // The service may work on another thread, so the loop waits until it stops itself.
                Host.await(() -> shadowOf(service).isStoppedBySelf());
            }
            // Runs what the service posted, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // Hidden views and their children are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An image button has no text, so its content description names it.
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
