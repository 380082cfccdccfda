/*
 * Tests a screen with the bundled tracks "Dawn" and "Dusk" that plays a tapped row through
 * AudioService. It checks that the AutoPlayTrack extra starts playback exactly once, even after
 * the activity is recreated. It also checks the row menu's share entry and that notification and
 * alarm sounds are set through SetRingtoneService when the device has no telephony.
 */
package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578673297_2ca748ee5aTest {

    /**
     * Prefix of SetRingtoneService's extra keys; RINGTONE_TYPE, AUDIO_ITEM and AUDIO_FOLDER are
     * appended to it.
     */
    private static final String RINGTONE = "com.ixlerel.dev13548.app105546.SetRingtoneService.";

    @Rule
    public final Host host = new Host();
    private final Application app = host.app;

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        Audioplayer_1578673297_2ca748ee5a screen = host.start(Audioplayer_1578673297_2ca748ee5a.class);
        assertEquals("Dawn,Dusk", Host.rowTitles(screen));

        AudioService service = host.playRow(screen, 1);

        assertTrue(service.isPlaying());
        assertEquals("Dusk", service.getNowPlayingText());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenRotates() {
        AudioService service = host.audioService();
        // Asks the screen to play track 1 automatically when it starts.
        ActivityController<Audioplayer_1578673297_2ca748ee5a> screen = host.start(Audioplayer_1578673297_2ca748ee5a.class,
                new Intent(app, Audioplayer_1578673297_2ca748ee5a.class).putExtra("AutoPlayTrack", 1));
        // The screen starts AudioService with a play intent for index 1, which is checked and then
        // delivered by hand.
        Intent play = host.nextStarted(AudioService.class, service.getPlayAction());
        assertEquals(1, play.getIntExtra("com.ixlerel.dev13548.app105546.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        // Stops playback with startId 2, so a second play after the rotation would show up as a
        // new start.
        service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 2);

        // Recreating the activity keeps the launch intent; the null check below shows the autoplay
        // request is not repeated.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(host.nextStarted(AudioService.class, service.getPlayAction()));
    }

    @Test
    public void rowMenuSharesTheTrackAndSetsSoundsWithoutTelephony() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PHONE_TYPE_NONE models a device without telephony.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audioplayer_1578673297_2ca748ee5a screen = host.start(Audioplayer_1578673297_2ca748ee5a.class);

        // Group 4 on row 1 shares Dusk as an ACTION_SEND intent.
        screen.onContextItemSelected(Host.rowMenu(4, 1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Dusk", share.getStringExtra(Intent.EXTRA_TEXT));

        // Notification and alarm sounds need no phone, unlike the ringtone.
        screen.onContextItemSelected(Host.rowMenu(2, 0));
        screen.onContextItemSelected(Host.rowMenu(3, 1));
        // The two service intents are taken in the order the menu entries were chosen.
        Intent notification = host.nextStarted(SetRingtoneService.class);
        Intent alarm = host.nextStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, notification.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("Dawn", ((AudioItem) notification.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        // The alarm job names the screen's bundled asset folder.
        assertEquals("Audioplayer_1578673297_2ca748ee5a/playlist_7", alarm.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }
}
