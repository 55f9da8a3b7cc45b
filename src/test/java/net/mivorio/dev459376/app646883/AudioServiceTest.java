/*
 * Tests AudioService, SoundboardService and SetRingtoneService under Robolectric.
 * ShadowMediaPlayer gives each playlist source a fixed duration, or an exception for the missing
 * one, so playback, seeking, track changes, repeat modes, errors and cached-file playback run
 * without real audio. Tests call onStartCommand directly and then idle the main looper. They check
 * the service's own queries, the playlist's state, and the STATE_CHANGED and TRACK_CHANGED
 * broadcasts.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These addresses are never fetched by the player; the shadow media player answers them from
     * the media info registered in setUp.
     */
    private static final String URL1 = "http://127.0.0.1:8724/podcast24211/episode1.wav";
    private static final String URL2 = "http://127.0.0.1:8724/podcast24211/episode2.wav";
    private static final String BAD = "http://127.0.0.1:8724/podcast24211/missing.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        server = new FeedServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // an asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Podcast24213/intro.wav");
        // The asset plays for 3000 ms; the two remote episodes are registered below with 5000 ms
        // and 4000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The missing address fails with an IOException when the player opens it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("404"));
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("intro.wav", "Intro", "", AudioItem.Type.ASSET));
        items.add(new AudioItem(URL1, "Episode 1", "", AudioItem.Type.REMOTE));
        items.add(new AudioItem(URL2, "Episode 2", "", AudioItem.Type.REMOTE));
        playlist = new Playlist(items);
        // With this folder the service opens the asset as "Podcast24213/intro.wav", the same path
        // whose descriptor was registered above.
        playlist.folder = "Podcast24213";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // bound with the START action and fed the playlist, as a podcast screen does
    private <T extends AudioService> T bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        // Binds with the START action and player type 2. playerType is then set directly as well,
        // so broadcasts carry 2 either way.
        @SuppressWarnings("unchecked")
        ServiceBinder<T> binder = (ServiceBinder<T>) service.onBind(
                new Intent("net.mivorio.dev459376.app646883.audio.action.START").putExtra(AudioService.EXTRA_PLAYER_TYPE, 2));
        T bound = binder.serviceRef.get();
        bound.setPlaylist(playlist);
        bound.playerType = 2;
        return bound;
    }

    /**
     * An index below 0 leaves out the track extra.
     */
    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Scans from the newest broadcast back, so it returns the latest one with the action, or null.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void assertState(AudioService.PlaybackState state, String uri) {
        Intent changed = last(AudioService.STATE_CHANGED);
        assertEquals(state.name(), changed.getStringExtra(AudioService.EXTRA_STATE));
        // Each state broadcast must carry the player type set in bind.
        assertEquals(2, changed.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        AudioItem item = changed.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(uri, item.uri);
    }

    @Test
    public void playOfAnAssetPlaysItWithNotification() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertState(AudioService.PlaybackState.Playing, "intro.wav");
        assertEquals(3000, service.getDuration());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // Playing must have put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void remoteTrackSeeksPausesMovesAndStops() {
        AudioService service = bind(AudioService.class);
        // Starts track 1 at 2000 ms, so its position can be no lower than that.
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_SEEK_TO, 2000);
        service.onStartCommand(play, 0, 1);
        idle();
        assertState(AudioService.PlaybackState.Playing, URL1);
        assertTrue(service.isStreaming());
        assertTrue(service.getPosition() >= 2000);

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertState(AudioService.PlaybackState.Paused, URL1);
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Resuming after the pause keeps the position past the seek point.
        assertTrue(service.getPosition() >= 2000);

        send(service, service.getSkipAction(), -1);
        assertEquals(2, last(AudioService.TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertState(AudioService.PlaybackState.Playing, URL2);
        // A skip at the last index (2) stays there; the rewind below goes back to 1.
        send(service, service.getSkipAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service, service.getRewindAction(), -1);
        assertEquals(1, service.currentTrackIndex);
        assertState(AudioService.PlaybackState.Playing, URL1);

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertState(AudioService.PlaybackState.Stopped, URL1);
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 2);
        // 4500 ms is more than track 2's 4000 ms, so it finishes; with the default repeat mode,
        // playback stops at the end of the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK the finished track plays again at the same index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS the end of the last track wraps to index 0, the asset.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertState(AudioService.PlaybackState.Playing, "intro.wav");
    }

    @Test
    public void anItemThatFailsToPrepareBroadcastsError() {
        // A playlist holding only the failing address.
        playlist = new Playlist(new ArrayList<>(java.util.Collections.singletonList(
                new AudioItem(BAD, "Missing", "", AudioItem.Type.REMOTE))));
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertNotNull(last(AudioService.ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertState(AudioService.PlaybackState.Stopped, BAD);
    }

    @Test
    public void aDownloadedItemPlaysFromItsCachedFile() throws IOException {
        // A real cache service is registered as the target of binds with this intent, so the audio
        // service binds to it.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindIntent = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindIntent));
        // An empty file at the cache's temp path with a .wav suffix, registered below with a 5000
        // ms duration so it can play.
        File file = new File(cache.getTempPath(URL1) + ".wav");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPath(URL1, file.getAbsolutePath());
        cache.setCached(URL1, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        AudioService service = bind(AudioService.class);
        service.setUseCache(true);
        // Idling lets the bind to the cache service complete before play.
        idle();
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(URL1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms of play, the cache must have recorded at least 1000 ms of progress.
        assertTrue(cache.getProgress(URL1) >= 1000);
        send(service, service.getPauseAction(), -1);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(URL1));
    }

    @Test
    public void soundboardPlayRestartsAPlayingSound() {
        SoundboardService service = bind(SoundboardService.class);
        // Soundboard actions use their own prefix; PLAY on a playing sound restarts it from the
        // start, so the position drops below 500.
        send(service, "net.mivorio.dev459376.app646883.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 1500);
        send(service, "net.mivorio.dev459376.app646883.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 500);

        send(service, "net.mivorio.dev459376.app646883.soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, "net.mivorio.dev459376.app646883.soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, "net.mivorio.dev459376.app646883.soundboard.action.SKIP", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service, "net.mivorio.dev459376.app646883.soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
        // the podcast actions are not the soundboard's
        send(service, "net.mivorio.dev459376.app646883.audio.action.PLAY", 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteItemIsSetAsNotificationSound() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(1));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The job runs on the service's worker thread, so this polls up to 2000 times, 10 ms
        // apart, for RINGTONE_SET.
        for (int i = 0; i < 2000 && last(SetRingtoneService.RINGTONE_SET) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(last(SetRingtoneService.RINGTONE_SET));
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The new default notification sound must resolve through the content resolver to content
        // that is not empty.
        assertTrue(FeedServer.readAll(app.getContentResolver().openInputStream(sound)).length > 0);
    }
}
