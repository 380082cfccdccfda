package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.ixlerel.dev13548.app105546.SetRingtoneService.";

    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the service as a screen's row menu does and returns the broadcasts it sent. */
    private List<String> setAsRingtone(AudioItem item) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "tracks");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void copiesTheTrackAndSetsItAsTheRingtone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            List<String> received = setAsRingtone(new AudioItem(uri, "Song", "", AudioSource.URL));

            assertEquals(List.of("RINGTONE_SET"), received);
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
                assertArrayEquals(new byte[] {1, 2, 3, 4}, copy.readAllBytes());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedBroadcastsError() {
        List<String> received = setAsRingtone(new AudioItem("missing.mp3", "Missing", "", AudioSource.FILE));

        assertEquals(List.of("ERROR"), received);
    }
}
