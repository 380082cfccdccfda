package com.ixlerel.dev13548.app105546;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

/** Plays the screens' playlists. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running service, for the calls of the playlist managers. */
    private static AudioService instance;

    /** A playlist manager loaded a playlist from its file: its art is fetched for the player. */
    static void onPlaylistLoaded(Playlist playlist) {
        cacheArt(playlist);
    }

    /** A playlist manager expanded a playlist: its art is fetched for the player. */
    static void onPlaylistExpanded(Playlist playlist) {
        cacheArt(playlist);
    }

    private static void cacheArt(Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.artwork != null) {
            Glide.with(service).load(playlist.artwork).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
