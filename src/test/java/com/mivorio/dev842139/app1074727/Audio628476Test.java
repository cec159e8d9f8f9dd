package com.mivorio.dev842139.app1074727;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Audio628476 screen's jobs, on the screen launched from the manifest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h400dp")
public class Audio628476Test
{
    private final Host host;

    public Audio628476Test() throws Exception
    {
        host = new Host();
    }

    @After
    public void close() throws Exception
    {
        host.close();
    }

    private Audio628476 screen() throws Exception
    {
        if (host.controller == null) host.launch(null);
        return (Audio628476) host.controller.get();
    }

    private String text(int id) throws Exception
    {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private RecyclerView list() throws Exception
    {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    private Menu menu() throws Exception
    {
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int menuItem) throws Exception
    {
        menu().performIdentifierAction(menuItem, 0);
        host.run();
    }

    private void tap(View view) throws Exception
    {
        view.performClick();
        host.run();
    }

    private void tapRow(int index) throws Exception
    {
        tap(list().getChildAt(index));
    }

    private void later(long millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void opensWithItsTitleAndTheShippedTracks() throws Exception
    {
        assertEquals("Audio628476", ((Toolbar) screen().findViewById(R.id.toolbar)).getTitle());
        final String[] titles = {"Track 1", "Track 2", "Live radio", "Track 3", "Track 4"};
        final PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        assertEquals("Track 1", ((TextView) list().getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertEquals("The first track", ((TextView) list().getChildAt(0).findViewById(android.R.id.text2)).getText());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndThePlayerFollows() throws Exception
    {
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Track 2", host.audio.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen().findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        later(3500);
        assertEquals("0:03", text(R.id.time_current));

        tap(screen().findViewById(R.id.pause));
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        final View time = screen().findViewById(R.id.time_current);
        later(0);
        final int blink = time.getVisibility();
        later(500);
        assertTrue(blink != time.getVisibility());

        tap(screen().findViewById(R.id.play));
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackTheHostCannotPlayShowsTheServicesError() throws Exception
    {
        screen();
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveAlongTheList() throws Exception
    {
        tapRow(0);
        tap(screen().findViewById(R.id.next));
        assertEquals("Track 2", host.audio.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        tap(screen().findViewById(R.id.prev));
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void seekBarSeeks() throws Exception
    {
        tapRow(0);
        tap(screen().findViewById(R.id.pause));
        final SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        assertTrue(seekBar.getProgress() >= Host.TRACK_MILLIS / 20);
        assertEquals(seekBar.getProgress(), host.audio.getProgress());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithAToast() throws Exception
    {
        final String[] repeat = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (String toast : repeat)
        {
            tap(screen().findViewById(R.id.indicator_repeat));
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        tap(screen().findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen().findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modesChosenInTheMenuSurviveARestart() throws Exception
    {
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        host.controller.pause().stop().destroy();
        host.controller = null;
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void shareNamesThePlayingTrackOrTheApp() throws Exception
    {
        choose(R.id.share);
        assertEquals("Listening to Program", shared());
        tapRow(1);
        choose(R.id.share);
        assertEquals("Listening to Track 2", shared());
    }

    private String shared()
    {
        final Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void stopStops() throws Exception
    {
        tapRow(0);
        choose(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshExpandsTheListAgainAndShowsTheNewOne() throws Exception
    {
        final Object before = ((PlaylistAdapter) list().getAdapter()).getItem(3);
        menu().performIdentifierAction(R.id.refresh, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        final Playlist expanded = Audio628476_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded.getItem(3), ((PlaylistAdapter) list().getAdapter()).getItem(3));
        assertNotSame(before, expanded.getItem(3));
        assertEquals("Track 3", expanded.getItem(3).title);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception
    {
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheTrackInfo() throws Exception
    {
        list().scrollToPosition(3);
        host.run();
        list().findViewHolderForAdapterPosition(3).itemView.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.run();
        assertEquals("Track 3", trackInfoTitle());
        final int position = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);

        RuntimeEnvironment.setQualifiers("+land");
        host.controller.configurationChange(host.app.getResources().getConfiguration()).visible();
        host.run();
        assertEquals(position, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Track 3", trackInfoTitle());
    }

    private String trackInfoTitle()
    {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }
}
