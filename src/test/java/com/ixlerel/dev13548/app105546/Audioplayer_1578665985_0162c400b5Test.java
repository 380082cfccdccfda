package com.ixlerel.dev13548.app105546;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578665985_0162c400b5Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audioplayer_1578665985_0162c400b5> controller;
    private Audioplayer_1578665985_0162c400b5 screen;

    /** Starts the screen as the app does, with AudioService answering its bind. */
    @Before
    public void startScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audioplayer_1578665985_0162c400b5.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /** Stops the screen, which unregisters its receivers from the process-wide LocalBroadcastManager. */
    @After
    public void stopScreen() {
        controller.pause().stop().destroy();
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Picks an entry of a row's menu as onCreateItemContextMenu adds it: group = action, id = row. */
    private void pickRowMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        assertEquals(2, rows().getChildCount());
        assertEquals("Dawn", ((TextView) rows().getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Dusk", ((TextView) rows().getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        rows().getChildAt(1).performClick();
        Intent play = shadowOf(screen).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Dusk", service.getNowPlayingText());
    }

    @Test
    public void rowMenuSetsTheTrackAsRingtoneThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pickRowMenu(1, 0);
        Intent set = shadowOf(screen).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);

        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
             InputStream clip = app.getAssets().open("Audioplayer_1578665985_0162c400b5/playlist_4/silence_1.wav")) {
            assertArrayEquals(clip.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusedWriteSettingsSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        pickRowMenu(1, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getNextStartedService());
    }
}
