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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1578665985_0162c400b5Test {

    @Rule
    public final Host host = new Host();
    private final Application app = host.app;
    private Audioplayer_1578665985_0162c400b5 screen;

    @Before
    public void startScreen() {
        screen = host.start(Audioplayer_1578665985_0162c400b5.class);
    }

    /** Picks an entry of a row's menu as onCreateItemContextMenu adds it: group = action, id = row. */
    private void pickRowMenu(int group, int row) {
        screen.onContextItemSelected(Host.rowMenu(group, row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsTracksAndATappedRowPlaysThroughAudioService() {
        assertEquals("Dawn,Dusk", Host.rowTitles(screen));

        AudioService service = host.playRow(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Dusk", service.getNowPlayingText());
    }

    @Test
    public void rowMenuSetsTheTrackAsRingtoneThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pickRowMenu(1, 0);
        Intent set = host.nextStarted(SetRingtoneService.class);
        host.service(SetRingtoneService.class, set).onHandleIntent(set);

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

        assertNull(host.nextStarted(SetRingtoneService.class));
    }
}
