package com.ixlerel.dev13548.app105546;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Test steps the player screens share: the tags of the bundled clips, and a row's track info. */
final class TrackInfoDialogs {

    private TrackInfoDialogs() {
    }

    /** Every bundled clip reads as tagged with this artist and album. */
    static void tagClips(String artist, String album) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    }

    /** Lets a screen's bindService reach AudioService as on a device; returns the service. */
    static AudioService serveAudioService() {
        final AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        return service;
    }

    /** The rows' titles as the screen's list shows them. */
    static String rowTitles(Activity activity) {
        final ViewGroup rows = rows(activity);
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.append(i > 0 ? "," : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText());
        }
        return titles.toString();
    }

    /** The row views of the screen's list. */
    static ViewGroup rows(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Picks "Track info" from the row's menu and waits for the dialog the lookup ends in. */
    static View openTrackInfo(Activity activity, int row) throws InterruptedException {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        return waitForDialog(activity);
    }

    static View waitForDialog(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.getWindow() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                    && ShadowDialog.getLatestDialog().isShowing()) {
                return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        return null;
    }
}
