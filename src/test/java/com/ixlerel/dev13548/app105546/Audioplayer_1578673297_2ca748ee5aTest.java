package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578673297_2ca748ee5aTest {

    private static final String RINGTONE = "com.ixlerel.dev13548.app105546.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audioplayer_1578673297_2ca748ee5a> controller;

    /** Stopping the screen unregisters its receivers from the process-wide LocalBroadcastManager. */
    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Starts the screen as the app does, with AudioService bound to it. */
    private Audioplayer_1578673297_2ca748ee5a start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.ixlerel.dev13548.app105546.audio.action.START", null, app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(Audioplayer_1578673297_2ca748ee5a.class).setup();
        Audioplayer_1578673297_2ca748ee5a screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        return screen;
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        Audioplayer_1578673297_2ca748ee5a screen = start();
        ViewGroup rows = (ViewGroup) screen.playlistView.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals("Dusk", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        rows.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals("Dusk", service.getNowPlayingText());
    }

    @Test
    public void rowMenuSharesTheTrackAndSetsSoundsWithoutTelephony() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audioplayer_1578673297_2ca748ee5a screen = start();
        RoboMenu menu = new RoboMenu(screen);

        screen.onContextItemSelected(menu.add(4, 1, 0, "share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Dusk", share.getStringExtra(Intent.EXTRA_TEXT));

        // Notification (2) and alarm (4) sounds need no phone, unlike the ringtone.
        screen.onContextItemSelected(menu.add(2, 0, 0, "notification"));
        screen.onContextItemSelected(menu.add(3, 1, 0, "alarm"));
        Intent notification = shadowOf(app).getNextStartedService();
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), notification.getComponent().getClassName());
        assertEquals(2, notification.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("Dawn", ((AudioItem) notification.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(4, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("Audioplayer_1578673297_2ca748ee5a/playlist_7", alarm.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }
}
