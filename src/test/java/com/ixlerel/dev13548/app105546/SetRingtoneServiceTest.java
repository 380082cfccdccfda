/*
 * Runs SetRingtoneService on a file track it cannot copy and checks, through a local broadcast
 * receiver, that it announces ERROR and never RINGTONE_SET. The request goes straight to
 * onHandleIntent on the test thread, then the main looper is idled so LocalBroadcastManager
 * delivers.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The error path; a track set as the ringtone is in Audioplayer_1578665985_0162c400b5Test. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.ixlerel.dev13548.app105546.SetRingtoneService.";

    @Rule
    public final Host host = new Host();

    @Test
    public void aTrackThatCannotBeCopiedBroadcastsError() {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, e.g. "ERROR", in arrival order.
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);

        Intent intent = new Intent(host.app, SetRingtoneService.class);
        // The item, its folder and the ringtone type travel as extras named under PREFIX.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.mp3", "Missing", "", AudioSource.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "tracks");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        host.service(SetRingtoneService.class, intent).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The list must be exactly ["ERROR"]: one error and no RINGTONE_SET.
        assertEquals(List.of("ERROR"), received);
    }
}
