package com.elvezo.momolandtopsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item click
 * and context menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a list position.
 */
public class Audio358315 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * "material" one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback started from another playlist does
     * not move this screen's seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( !isServiceOnCurrentPlaylist() )
            {
                 return;
            }

            if ( "com.elvezo.momolandtopsong.broadcast.STATE_CHANGED".equals( action ) )
            {
                final String stateName = intent.getStringExtra( "com.elvezo.momolandtopsong.extra.STATE" );
                intent.getIntExtra( "com.elvezo.momolandtopsong.extra.PLAYER_TYPE", 0 );
                // The state extra must hold the exact name of a PlaybackState constant, because
                // valueOf rejects any other string, including a missing extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                switch ( state )
                {
                    // A new track is starting, so the title comes from the service, the pause
                    // button is shown, blinking stops and the position is reset to 0:00 before the
                    // first POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;
                    }

                    // refreshPlaybackUi re-reads duration and position from the service and
                    // restarts the one-second progress poll, which stops itself whenever the
                    // service is not playing.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;
                    }

                    // While paused, the play button returns and the current-time label starts
                    // flashing through titleBlinkTimer.
                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        break;
                    }

                    // The title is cleared only when it is not already the no-track text, so the
                    // no-track message set by refreshPlaybackUi is left in place rather than
                    // blanked.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        stopTitleBlink();
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are rebound after every state change, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.elvezo.momolandtopsong.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position is ignored until refreshPlaybackUi has looked up the seek bar, and
                // onStop sets it back to null, so broadcasts arriving after the screen stops are
                // not applied.
                if ( seekBar != null )
                {
                    int seekPosition =
                            intent.getIntExtra( "com.elvezo.momolandtopsong.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.formatTime( seekPosition ) );
                }
            }
            else if ( "com.elvezo.momolandtopsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty or missing text becomes the no-track string. A non-empty text sent
                // while the service is stopped is blanked instead, matching the Stopped branch,
                // unless the title already shows the no-track string.
                String text = intent.getStringExtra( "com.elvezo.momolandtopsong.extra.NOW_PLAYING_TEXT" );
                if ( text == null || text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if ( audioService != null )
                {
                    if ( audioService.getState() == AudioService.PlaybackState.Stopped )
                    {
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle( text );
            }
            else if ( "com.elvezo.momolandtopsong.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.elvezo.momolandtopsong.broadcast.ERROR".equals( action ) )
            {
                // The error message replaces the track title and stays until the next text or
                // state broadcast sets the title again.
                String message = intent.getStringExtra( "com.elvezo.momolandtopsong.extra.ERROR_MESSAGE" );
                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * Listens for the results of SetRingtoneService; it is registered in onStart and removed in
     * onStop along with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.elvezo.momolandtopsong.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.elvezo.momolandtopsong.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Handles the results of requests sent by loadPlaylistWithMaxAge, expandPlaylist and
     * savePlaylist. The playlist itself is not in the intent; it is read back from
     * Audio358315_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before playlist is replaced: the service is re-pointed only when it has
                // no playlist or is still on the old one, so playback from some other playlist is
                // left running untouched.
                boolean update = ( audioService != null
                        && ( ( audioService.getPlaylist() == null )
                        || audioService.getPlaylist().isSameAs( playlist ) ) );

                // The loaded playlist carries whatever modes were saved with it; the preference
                // values replace them so the user's latest shuffle and repeat choices win.
                Playlist.RepeatMode savedRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModePref();

                // A null result leaves the current playlist and the whole UI as they were.
                Playlist newPlaylist = Audio358315_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Hands the new playlist to the service first so its current index and player
                    // state are matched to the service before the adapter redraws from it.
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the loaded playlist straight back through the manager, now carrying
                    // the preference modes.
                    savePlaylist();

                    // When update is true this forces the handover even where syncServicePlaylist
                    // returned early because the service's playlist did not match the new one.
                    if ( update )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }

                    // After the handover the seek bar and title are redrawn, and a paused service
                    // gets its blinking time label back because refreshPlaybackUi does not start
                    // it.
                    refreshPlaybackUi();

                    if ( audioService != null )
                    {
                        if ( isServiceOnCurrentPlaylist() )
                        {
                            if ( audioService.getState() == AudioService.PlaybackState.Paused )
                            {
                                startTitleBlink();
                            }
                        }
                    }
                }
            }
            else if ( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // When the manager has nothing to load, the playlist is built afresh by expansion,
                // which reports back with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same handover as the loaded case, except the playlist is not saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean update = ( audioService != null
                        && ( ( audioService.getPlaylist() == null )
                        || audioService.getPlaylist().isSameAs( playlist ) ) );

                Playlist.RepeatMode savedRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio358315_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist( playlist );
                    refreshAdapter();
                    updateModeIndicators();

                    if ( update )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh spinner is taken down whether or not the manager produced a
                // playlist.
                hideRefreshButton();
            }
            else if ( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status arrives as the name of a PlaylistStatus constant; only an expansion
                // error needs handling here because it is the only one that leaves the refresh
                // spinner running.
                String message = intent.getStringExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.STATUS" );
                if ( message != null )
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant, and NullPointerException never occurs here because
                    // null was ruled out above.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf( message );
                    switch ( managerStatus )
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshButton();
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background check of the cache service's entries against the files on storage and against the
     * track the service is on. It returns a Boolean telling whether any entry changed, and
     * onPostExecute redraws the list when one did.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; doInBackground reads playlist, audioService and cacheService
         * through it from the worker thread.
         */
        Audio358315 activity;

        @Override
        protected final Object doInBackground( Object... args )
        {
            // With no playlist or no cache service there is nothing to compare, so the task
            // reports no change.
            if ( ( activity.playlist == null )
                    || ( activity.cacheService == null ) )
            {
                return ( Boolean.FALSE );
            }

            boolean changed = false;

            // Storage counts as usable when mounted read-write or read-only; when it is not, every
            // cached entry is treated as having a missing file.
            boolean canUseStorage = false;
            String state = Environment.getExternalStorageState();
            if ( Environment.MEDIA_MOUNTED.equals( state )
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
            {
                canUseStorage = true;
            }
            // Decides whether queued entries get their downloads started in this pass.
            boolean autoCacheAllowed = ConnectivityUtil.isAutoCacheAllowed();

            // With a service the pass also syncs playing markers against the service's current
            // item; without one only file presence is checked.
            if ( activity.audioService != null )
            {
                // selected is true only when the service plays this playlist; otherwise
                // currentItem is AudioItem.empty() and no row is treated as current.
                boolean selected = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                AudioItem currentItem = ( selected ? activity.audioService.getCurrentItem() : AudioItem.empty() );
                int size = activity.playlist.size();

                for ( int i = 0; i < size; i++ )
                {
                    // Checked before each item so cancel(true) from onStop ends the loop without
                    // visiting the rest of the playlist.
                    if ( isCancelled() )
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem( i );
                    if ( item != null )
                    {
                        String url = item.uri;
                        boolean isCurrent = false;
                        if ( selected )
                        {
                            // Compare the base URLs of this item and the current item
                            if ( currentItem != null && item.uri != null && currentItem.uri != null )
                            {
                                // Base URIs are compared case-insensitively, so two URIs that
                                // differ only in case, or in the part getBaseUri removes, count as
                                // the same track.
                                String currentItemWithoutStart = AudioItem.getBaseUri( item.uri );
                                String currentItemItemWithoutStart = AudioItem.getBaseUri( currentItem.uri );
                                if ( currentItemWithoutStart.equalsIgnoreCase( currentItemItemWithoutStart ) )
                                {
                                    isCurrent = true;
                                }
                            }
                        }

                        // Tracks the cache service has no entry for are skipped here, though the
                        // current-item update further down still runs for them.
                        if ( activity.cacheService.hasItem( url ) )
                        {
                            CacheItem cacheItem = activity.cacheService.getItem( url );
                            // An entry marked cached whose file is gone or unreachable is
                            // unpinned. For example, a cached entry with storage unmounted fails
                            // canUseStorage and is unpinned even though its file may still exist.
                            if ( cacheItem.cached )
                            {
                                if ( !( canUseStorage && activity.fileExists( cacheItem.filePath ) ) )
                                {
                                    activity.cacheService.setPinned( url, false );
                                    changed = true;
                                }

                            }
                            else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
                            {
                                // A finished download not yet marked cached is pinned when its
                                // file is present, or reset to NONE when it is not; either outcome
                                // counts as a change.
                                if ( canUseStorage && activity.fileExists( cacheItem.filePath ) )
                                {
                                    activity.cacheService.setPinned( url, true );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( url, CacheItem.Status.NONE );
                                }
                                changed = true;
                            }

                            // Queued entries start downloading only when auto-caching is allowed
                            // and the item is cacheable and not a stream.
                            CacheItem.Status entryStatus = cacheItem.status;
                            if ( autoCacheAllowed && entryStatus == CacheItem.Status.QUEUED )
                            {
                                if ( item.isCacheable()
                                        && !item.type.isStream() )
                                {
                                    activity.cacheService.download( item.uri );
                                }
                            }
                            else if ( entryStatus == CacheItem.Status.PLAYING
                                    || entryStatus == CacheItem.Status.STREAMING )
                            {
                                // A PLAYING or STREAMING marker left on a row that is no longer
                                // the service's current item is cleared to STOPPED.
                                if ( !selected || !isCurrent )
                                {
                                    activity.cacheService.setStatus( url, CacheItem.Status.STOPPED );
                                    changed = true;
                                }
                            }
                        }

                        // The current row takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When the service is neither,
                        // newStatus stays null and the entry keeps its status.
                        if ( selected && isCurrent )
                        {
                            CacheItem.Status newStatus = null;
                            if ( activity.audioService.isPlaying() )
                            {
                                newStatus = ( activity.audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING : CacheItem.Status.PLAYING );
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                newStatus = CacheItem.Status.PAUSED;
                            }

                            if ( newStatus != null )
                            {
                                activity.cacheService.setStatus( url, newStatus );
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a service only the file checks run, with the same pin and reset rules as
                // the branch above.
                int size = activity.playlist.size();
                for ( int i = 0; i < size; i++ )
                {
                    if ( isCancelled() )
                    {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem( i );
                    if ( item != null )
                    {
                        String url = item.uri;

                        if ( activity.cacheService.hasItem( url ) )
                        {
                            CacheItem entry  = activity.cacheService.getItem( url );
                            if ( entry.cached )
                            {
                                if ( !( canUseStorage && activity.fileExists( entry.filePath ) ) )
                                {
                                    activity.cacheService.setPinned( url, false );
                                    changed = true;
                                }
                            }
                            else if ( entry.status == CacheItem.Status.DOWNLOADED )
                            {
                                if ( canUseStorage && activity.fileExists( entry.filePath ) )
                                {
                                    activity.cacheService.setPinned( url, true );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( url, CacheItem.Status.NONE );
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it; every return path yields a Boolean.
            return ( Boolean.valueOf( changed ) );
        }

        /**
         * Runs on the main thread, so the adapter can be told to redraw directly.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            // A task cancelled after its work finished still skips the redraw.
            if ( !isCancelled() )
            {
                final boolean changed = ( ( Boolean ) result ).booleanValue();
                if ( changed )
                {
                    if ( activity.recyclerView != null )
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Values shown by the track info dialog; they are written to the saved state bundle so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description; restored into the dialog's ScrollView once it has been
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Position of this class in the activity_000_classes array, or -1 when not found;
     * ActivityNames uses it for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Last text passed to setTrackTitle; compared with the no-track string to decide whether a
     * title may be overwritten, and saved as StatusText.
     */
    private String statusText;
    /**
     * Media type (1 ringtone, 2 notification sound, 3 alarm) of a set-sound request that is
     * waiting on a permission; -1 means none is waiting.
     */
    private int pendingType = -1;
    /**
     * List position of the waiting set-sound request, -1 when none; cleared together with
     * pendingType.
     */
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track whose information the progress dialog is fetching; saved as GettingTrackInfo so a
     * recreated screen treats the dialog as still open.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    LoadTask pendingTask;
    /**
     * A stream URL matching this value is shown without starting a fetch; see
     * isDifferentFromLastBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be showing; cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColors replaces both from the theme or the toolbar swatch
     * during onCreate. defaultTintColor marks active controls and tintColor the inactive shuffle
     * and repeat indicators.
     */
    private int defaultTintColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set only once the connection callback runs; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStop unbinds even when the connection never
     * arrived.
     */
    private boolean bindRequested = false;

    /**
     * Whether the playlist is built by the manager's expansion rather than from bundled resource
     * arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item while it is in the menu; null when the menu has not been built or refresh
     * is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner requested before the refresh item existed; onCreateOptionsMenu applies it once the
     * item is found.
     */
    private boolean refreshActive;
    /**
     * Whether the refresh item is kept in the options menu.
     */
    private boolean refreshNeeded;

    /**
     * The list shown by the adapter; after connection it may be the very object the service plays,
     * adopted in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * When true the share item is pinned to the action bar; otherwise it is removed.
     */
    private boolean shareActionEnabled = true;

    private AudioService audioService;
    /**
     * Looked up again by each refreshPlaybackUi and dropped in onStop, so stale views are not used
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility the blink runnable applies to the time label; it flips on every tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Connection to AudioService; on connect it redraws the controls, reconciles the two playlists
     * and runs any auto-play requested by the starting intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; the null checks below guard against the reference yielding nothing.
            audioService = ( AudioService ) ( ( ServiceBinder )binder ).serviceRef.get();
            serviceBound = true;

            // Drawn before the playlist handover, so this redraw reflects whatever playlist the
            // service already had.
            refreshPlaybackUi();

            // Blink the current time while playback is paused
            if ( audioService != null )
            {
                if ( isServiceOnCurrentPlaylist() )
                {
                    if ( audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startTitleBlink();
                    }
                }
            }

            // The handover: an empty service gets this playlist, while a service on the same
            // playlist has its object adopted so the activity, the adapter and the service share
            // one instance and one current index. A service playing a different playlist is left
            // as it is.
            if ( playlist != null && audioService != null )
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ( currentPlaylist == null || currentPlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setResuming( false );
                }
                else if ( playlist.isSameAs( currentPlaylist ) )
                {
                    // From here on changes to playlist, such as current index or shuffle order,
                    // are visible to the service without another setPlaylist.
                    playlist = currentPlaylist;

                    audioService.resumePosition = 0;
                    audioService.setResuming( false );

                    // The adapter still holds the old object, so it is switched to the shared one.
                    PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist( currentPlaylist );
                    }
                }

                // An AutoPlayTrack extra waits until the service is connected; it runs once and is
                // reset to -1, so a later reconnection does not play it again. For example
                // AutoPlayTrack 3 plays index 3 on first connection only.
                if ( autoPlayTrack >= 0 )
                {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    // The pending flag alone plays the first track; onCreate sets it to false, so
                    // it is true only if set elsewhere before connection.
                    playTrackAt( 0 );
                    autoPlayPending = false;
                }
            }

            // update the shuffle/repeat indicators
            updateModeIndicators();
        }

        // Only the flag changes; audioService keeps the old reference until onDestroy.
        public void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    /**
     * Set on connection, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Shared with CacheSyncTask through its activity field and read by fileExists.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController serviceRequest;

    /**
     * Connection to AudioCacheService; on connect it makes the shared cache file current, merges
     * this screen's own cache file into it and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = ( AudioCacheService ) ( ( ServiceBinder )binder ).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = Audio358315.this.cacheService;
            // The shared cache file becomes the service's current file.
            String fileName = "audio_cache.dat";
            if ( fileName.length() > 0 )
            {
                // With no map loaded, the shared file is simply selected.
                if ( service.currentCacheMap != null )
                {
                    // When another file is current, its map is stored and saved before switching,
                    // so entries in that file are not lost; with a loaded map but no file name the
                    // shared file is selected with the second argument true.
                    if ( !fileName.equals( service.currentFileName ) )
                    {
                        if ( service.currentFileName == null || service.currentFileName.length() <= 0 )
                        {
                            service.selectFile( fileName, true );
                        }
                        else
                        {
                            // Save the current cache, then load the new file
                            AudioCacheService.putCacheMap( service.currentFileName, service.currentCacheMap );
                            service.saveCache( service.currentFileName );

                            service.selectFile( fileName, false );
                        }
                    }
                }
                else
                {
                    service.selectFile( fileName, false );
                }
            }

            // This screen's own cache file is merged into the current one in the background and
            // deleted, unless the service reports it as not found or it is already the current
            // file.
            fileName = "Audio358315_cache.dat";
            if ( fileName.length() > 0 )
            {
                if ( !AudioCacheService.isNotFound( service, fileName ) )
                {
                    if ( !fileName.equals( service.currentFileName ) )
                    {
                        // Load and merge the playlist cache in the background
                        final Intent intent = new Intent( service, AudioCacheLoader.class );
                        intent.putExtra( "com.elvezo.momolandtopsong.extra.FILENAME", fileName );
                        intent.putExtra( "com.elvezo.momolandtopsong.extra.MERGE_AND_DELETE", true );
                        service.startService( intent );
                    }
                }
            }

            // A fresh task for each connection, since an AsyncTask can be executed only once;
            // activity is assigned before execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio358315.this;
            cacheSyncTask.execute();
        }

        // serviceRequest is dropped along with the binding.
        public void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            serviceRequest = null;
        }
    };

    /**
     * Called with the toolbar's background and text colors; -1 in either means no color was found,
     * so the controls bar keeps its background and the text color falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady( final int backgroundColor, final int textColor )
    {
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;

            // The music controls bar is painted with the toolbar color so it matches the toolbar.
            LinearLayout musicControls = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColors( textColor );
    }

    /**
     * Resolves the default color for the controls, from textColor or from the toolbar theme when
     * textColor is -1, and a secondary color for inactive indicators, then tints each control
     * found in the layout.
     */
    private void applyToolbarColors( final int textColor )
    {
        // Without a theme the earlier defaultTintColor is kept.
        if ( textColor == -1 )
        {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if ( theme != 0 )
            {
                TypedArray ta = ThemeAttrs.obtainAttributes(this, theme);
                defaultTintColor = ThemeAttrs.getTextColor(ta);
            }
        }
        else
        {
            defaultTintColor = textColor;
        }

        // tintColor starts equal to the default and becomes the theme's secondary color only when
        // the toolbar theme resolves, with the default as fallback inside getSecondaryColor.
        int color = defaultTintColor;
        tintColor = defaultTintColor;
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if ( theme != 0 )
        {
            TypedArray ta = ThemeAttrs.obtainAttributes(this, theme);
            tintColor = ThemeAttrs.getSecondaryColor( ta, color );
        }

        // Play, pause, previous and next icons and both time labels get the default color; each
        // view may be absent from the layout, hence the null checks.
        ImageView imageView = ( ImageView ) findViewById( R.id.play );

        if ( imageView != null )
        {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        imageView = ( ImageView ) findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = ( TextView ) findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( color );
        }

        textView = ( TextView ) findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( color );
        }

        imageView = ( ImageView ) findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        imageView = ( ImageView ) findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the secondary tint; updateShuffleIndicator
        // and updateRepeatIndicator later switch an active mode to the default tint.
        imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }

        textView = ( TextView ) findViewById( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor( color );
        }
    }

    /**
     * One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int. It is
     * the maximum playlist age for normal loads.
     */
    private static final int PLAYLIST_EXPAND_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day
    /**
     * Created in onCreate; startTitleBlink and stopTitleBlink only schedule and cancel its
     * runnable.
     */
    private BlinkTimer titleBlinkTimer;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the starting intent's AutoPlayTrack extra, consumed by onServiceConnected
     * or refreshAdapter; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first track once possible; consumed along with autoPlayTrack.
     */
    private boolean autoPlayPending;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return ( getString( R.string.Audio358315_activity_title ) );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ( "Audio" );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return ( false ) ;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return ( false );
    }

    /**
     * Up navigation is offered only under the theme the checker reports as "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return ( themeChecker.isTheme( this, "material" ) );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return ( true );
    }

    /**
     * The same array onCreate searches to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return ( getResources().
                getStringArray( R.array.activity_000_classes ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must exist before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio358315_activity_title );

        // The controls bar is inflated into the stub; if the stub is already gone, for example
        // after being inflated, the lookup finds the controls layout instead and nothing is
        // inflated.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID lets the inflated root keep the id given in its own layout.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Buttons are cached in fields and reused by updatePlayPauseButtons; every control button
        // sends its clicks to onClick.
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton btn = ( ImageButton ) findViewById( R.id.prev );

        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = ( ImageButton ) findViewById( R.id.next );

        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }
        btn = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if ( btn != null )
        {
            btn.setOnClickListener( this );
        }

        // Each run flips the current-time label between visible and invisible; startTitleBlink and
        // stopTitleBlink schedule and cancel it.
        titleBlinkTimer = new BlinkTimer( new Runnable()
        {
            @Override
            public void run()
            {
                if ( currentTimeView != null )
                {
                    currentTimeView.setVisibility( titleBlinkOn ? View.VISIBLE : View.INVISIBLE );
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        } );

        // The layout must contain a recycler view with this id; later code dereferences
        // recyclerView without a null check.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Finds this class among activity_000_classes, whose entries are class names relative to
        // the package. For example, with package p and entries A, Audio358315, this class
        // p.Audio358315 gets index 1; no match gives -1.
        if ( activityIndex == -1 )
        {
            String[] classNames = getResources().getStringArray( R.array.activity_000_classes );
            String typeName = this.getClass().getName();

            int index = 0;
            String prefix = getPackageName() + ".";
            boolean found = false;
            for ( String className : classNames )
            {
                if ( typeName.equals( prefix + className ) )
                {
                    found = true;
                    break;
                }
                index++;
            }
            if ( !found )
            {
                index = -1;
            }

            activityIndex = index;
        }

        // The local flag is also set when a fetch was pending, while the field keeps only the
        // saved flag; the local flag feeds the playlist age choice below.
        boolean showingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            this.showingTrackInfo = showingTrackInfo;
            // Restored so a stream whose URL matched before still skips the fetch after
            // recreation.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            // A pending fetch counts as showing info, so the recreated screen loads the playlist
            // with a max age of 0 instead of one day.
            AudioItem item = savedInstanceState.getParcelable( "GettingTrackInfo" );
            pendingTrackItem = item;
            if ( item != null )
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            // The restored title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }
            // Refresh flags come back so onCreateOptionsMenu can rebuild the refresh item and its
            // spinner.
            refreshActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

        }

        Intent startingIntent = getIntent();

        // A recreated screen keeps its intent, but its track was already played.
        if ( startingIntent != null && savedInstanceState == null )
        {
            // Read only on a fresh start; on recreation autoPlayTrack stays -1.
            autoPlayTrack = startingIntent.getIntExtra( "AutoPlayTrack", -1 );
            startingIntent.getBooleanExtra( "fromNotification", false );
        }

        // Reset on every creation.
        autoPlayPending = false;

        // If the manager is still saving or expanding, its current playlist is reused instead of
        // starting another load.
        if ( !Audio358315_PlaylistManager.isSavingOrExpanding( this ) )
        {
            // An expandable playlist is loaded through the manager and arrives later as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; refresh is then offered in the menu.
            playlistExpandable = Playlist.isExpandable( this );
            if ( playlistExpandable )
            {
                refreshNeeded = true;

                // Both flags false on a normal start gives the one-day limit; any info dialog
                // state gives 0.
                long ms = ( !this.showingTrackInfo && !showingTrackInfo ) ?
                        PLAYLIST_EXPAND_MAX_AGE_MILLISECS : 0;
                loadPlaylistWithMaxAge( ms );
            }
            else
            {
                // A non-expandable playlist is built here from four resource arrays bundled as
                // assets, so it is ready before any service connects.
                Playlist.Builder playlistBuilder = new Playlist.Builder( this );

                // expandPlaylist builds with the same id.
                playlistBuilder.id = "Audio358315/playlist_825915_731979_358315";

                playlistBuilder.source = Playlist.Builder.Source.ASSET;

                Resources resources = getResources();
                String[] tracks = resources.getStringArray( R.array.Audio358315_track_files );
                String[] titles = resources.getStringArray( R.array.Audio358315_track_titles );
                String[] descrips = resources.getStringArray( R.array.Audio358315_track_descriptions );
                String[] types = resources.getStringArray( R.array.Audio358315_track_types );

                // The four arrays are read in parallel, index by index, so they must have matching
                // order.
                playlistBuilder.setTracks( tracks, titles, descrips, types );
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;

                // Modes come from preferences so a new playlist starts with the user's last
                // choices.
                playlistBuilder.shuffleMode = getShuffleModePref();

                playlistBuilder.repeatMode = getRepeatModePref();

                playlistBuilder.className = getClass().getName();

                playlist = playlistBuilder.build();
                // audioService is still null in onCreate, so refreshAdapter only shows the list;
                // any auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // The manager still holds the playlist that it saves or expands, so it is shown again.
            playlist = Audio358315_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();

            // On a fresh start the expandable flag is recomputed and refresh is offered when the
            // playlist can be expanded; on recreation the restored flags are kept.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this );
                refreshNeeded = playlistExpandable;
            }

            // A manager still expanding gets its spinner back, applied now or once the menu is
            // built.
            if ( Audio358315_PlaylistManager.isExpanding( this ) )
            {
                updateRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Loaded again by onDelayedAdLoad.
        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );

        WindowManager manager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
        Display display = manager.getDefaultDisplay();
        if ( display!= null )
        {
            displayRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies toolbar colors.
        applyToolbarColors( -1 );
    }

    /**
     * Builds the options menu: share is pinned or removed, and the refresh item is kept only when
     * a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareActionEnabled )
        {
            MenuItem share = menu.findItem( R.id.share );
            if ( share != null )
            {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                share.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A spinner requested before this item existed is applied now.
            if ( refreshActive )
            {
                updateRefreshButton();
            }
        }
        else
        {
            // Without refresh the item is removed and its reference dropped, so
            // updateRefreshButton records the request instead.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return ( super.onCreateOptionsMenu( inflater, menu, false ) );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // An item left unhandled by the switch is passed to the superclass.
        boolean handled = false;

        int itemId = item.getItemId();
        switch( itemId )
        {
            // handled is always false on entry, so this item always shows the no-current-track
            // toast.
            case R.id.goto_current_track:
            {
                if ( !handled )
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                handled = true;
                break;
            }

            // Repeat items act only with a playlist, since the playlist's mode and the preference
            // are set together.
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }

            // Shuffle items set the mode even without a playlist; they leave handled false, so the
            // item is also passed to the superclass.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }

            // The list position and playback state are stored before expansion replaces the
            // playlist.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Share text comes from the loaded track in the service, else from the playlist's
            // current item, else falls back to the activity name. For a URL item titled Song the
            // service path gives the listening-to text for Song followed by a space and the URI.
            case R.id.share:
            {
                String text = "";
                if ( audioService != null && audioService.isTrackLoaded() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        text = getString( R.string.listening_to, trackTitle );
                    }

                    // Only URL items add their URI; bundled files share just the title.
                    AudioItem currentItem =
                            ( audioService != null ? audioService.getCurrentItem() : null );
                    if ( currentItem != null )
                    {
                        if ( currentItem.isUrl() )
                        {
                            if ( text.length() > 0 )
                            {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                else if ( playlist != null )
                {
                    // Without a loaded service track the playlist's current item is described by
                    // buildNowPlayingText.
                    int currentTrack = playlist.getCurrentIndex();
                    if ( currentTrack != -1 )
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText( currentItem );
                    }
                }
                // Used when neither source gave any text.
                if ( text.length() == 0 )
                {
                    text = getString( R.string.listening_to, ActivityNames.getActivityName( this, activityIndex ) );
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( intent );
                handled = true;
                break;
            }

            default:
            {
                // no-op
                break;
            }

            // Stop is sent to the service as an intent; without a service the item still counts as
            // handled.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }

                handled = true;
                break;
            }
        }

        if ( !handled )
        {
            if ( super.onOptionsItemSelected( item ) )
            {
                handled = true;
            }
        }

        return ( handled );
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenuItem != null )
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if ( shuffleSubMenu != null )
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                int shuffleResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = shuffleSubMenu.findItem( shuffleResId );
                if ( mode != null )
                {
                    mode.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatMenuItem != null )
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if ( repeatSubMenu != null )
            {
                // The repeat-off item is the default when the mode matches no case.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int repeatResId = R.id.repeat_mode_off;
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                    {
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    }

                    case OFF:
                    {
                        repeatResId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    }

                }
                MenuItem mode = repeatSubMenu.findItem( repeatResId );
                if ( mode != null )
                {
                    mode.setChecked( true );
                }
            }
        }

        return ( super.onPrepareOptionsMenu( menu ) );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Keys match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // The pending item is written only when present; onCreate treats its presence as an open
        // info dialog.
        if ( pendingTrackItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise the key is not written and onCreate reads 0.
        if ( showingTrackInfo && ( trackInfoView != null ) )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        // refreshActive is saved under StartProgressWhenActionReady.
        outState.putBoolean( "StartProgressWhenActionReady", refreshActive );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {


    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        // The list position and current track are stored on every pause so refreshAdapter can
        // scroll back to the same row.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // A running info loader is cancelled so it does not report to a destroyed activity.
        if ( pendingTask != null )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here; the unbind itself happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Storage permission results; the request codes equal the media types passed by
     * setMediaWithPermission. When granted, the sound is set for pendingPosition, so code 2 with
     * pendingPosition 5 makes item 5 the notification sound.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // An empty grant array, as happens when the request is interrupted, counts as refused.
        switch ( requestCode )
        {
            case 1:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case 2:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case 3:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        // The waiting request is cleared whatever the outcome, so it is tried at most once.
        pendingType = -1;
        pendingPosition = -1;
    }


    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the system write-settings screen opened by
        // requestWriteSettingsPermission.
        if ( requestCode == 50 )
        {
            // If writing settings is now allowed the request moves on to the storage permission
            // step; otherwise it is dropped.
            if ( canWriteSettings() )
            {
                // Both fields must still be set, since a cleared request has nothing to resume.
                if ( pendingType != -1 && pendingPosition != -1 )
                {
                    setMediaWithPermission( pendingType, pendingPosition );
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Only an expandable playlist is refreshed when the screen comes back.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdManager.onActivityRestart();

            // An expanded playlist is expanded again, while a saved one is reloaded with the
            // one-day age limit.
            PlaylistStatus managerStatus = Audio358315_PlaylistManager.getStatus( this );
            if ( managerStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( managerStatus == PlaylistStatus.SAVED )
            {
                loadPlaylistWithMaxAge( PLAYLIST_EXPAND_MAX_AGE_MILLISECS );
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return ( super.onRetainCustomNonConfigurationInstance() );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start.
        playerType = PodcastPreferences.getPlayerType( this );

        // The player service is bound at most once per start cycle; bindRequested stops a second
        // bind while a connection is pending.
        if ( !serviceBound )
        {
            if ( !bindRequested )
            {
                bindRequested = true;
                // The START action and a player type of 0 are sent with the binding intent.
                Intent intent = new Intent( "com.elvezo.momolandtopsong.audio.action.START",
                        null, this, AudioService.class );
                intent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYER_TYPE", 0 );
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
        }

        // The cache service is bound on every start while not bound; onStop undoes the bind
        // unconditionally.
        if ( !cacheBound )
        {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields so the next start registers fresh ones.
        if ( audioReceiver == null )
        {
            IntentFilter intentFilter =
                    new IntentFilter( "com.elvezo.momolandtopsong.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            // Registered with the local broadcast manager, so only broadcasts sent within this app
            // through LocalBroadcastManager reach it.
            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, intentFilter );
            }
        }

        // Listens for RINGTONE_SET and ERROR from SetRingtoneService.
        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.elvezo.momolandtopsong.SetRingtoneService.RINGTONE_SET" );

            intentFilter.addAction( "com.elvezo.momolandtopsong.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }

        // Covers all five manager outcomes: loaded, not loaded, saved, expanded and error.
        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter =
                    new IntentFilter( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // Draws controls from whatever service reference is already held; the connection callback
        // redraws again once bound.
        refreshPlaybackUi();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still loading or expanding
        // it.
        if ( playlistExpandable )
        {
            if ( !Audio358315_PlaylistManager.isLoadingOrExpanding( this ) )
            {
                savePlaylist();
            }
        }

        // A running sync is cancelled because the cache binding it reads through is about to go.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if ( bindRequested )
        {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache whenever it is not bound, so a bind is always there to undo,
        // connected or not.
        unbindService( cacheConnection );
        cacheBound = false;

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner is removed even if an expansion is still running; onCreate restores it when
        // the manager is still expanding.
        hideRefreshButton();
    }

    /**
     * Builds dialog 2, the track information view, and dialog 3, the indeterminate progress shown
     * while that information is fetched.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dlg = null;

        switch ( id )
        {
            // Dialog 2 is the track information view.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from( this );
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );

                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );

                builder.setView( trackInfoView );

                // Both closing paths clear showingTrackInfo, so a recreated screen does not reopen
                // the dialog.
                builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        showingTrackInfo = false;
                    }
                } );

                builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } );

                dlg = builder.create();
                break;
            }

            // Dialog 3 is the progress dialog; the fetch itself starts in onPrepareDialog.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );

                // Cancelling stops the running loader and removes the dialog so the next request
                // builds and prepares a fresh one.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( pendingTask != null )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                dlg = progressDialog;
                break;
            }

            default:
            {
                dlg = super.onCreateDialog( id );
                break;
            }
        }

        return ( dlg );
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that will end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            // Fields are filled only while showingTrackInfo is true.
            case 2:
            {
                if ( showingTrackInfo )
                {
                    if ( trackInfoView != null )
                    {
                        TextView text = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                        if ( text != null )
                        {
                            // An empty title shows a no-title message; each other section below is
                            // hidden entirely, heading and divider included, when its value is
                            // empty.
                            String title = trackInfoTitle;
                            if ( title == null || title.length() == 0 )
                            {
                                title = getString( R.string.track_has_no_title );
                            }
                            text.setText( title );
                        }

                        View heading = trackInfoView.findViewById( R.id.artist_heading );
                        View line = trackInfoView.findViewById( R.id.artist_line );

                        text = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( text != null )
                            {
                                text.setText( trackInfoArtist );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.album_heading );
                        line = trackInfoView.findViewById( R.id.album_line );

                        text = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( text != null )
                            {
                                text.setText( trackInfoAlbum );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.year_heading );
                        line = trackInfoView.findViewById( R.id.year_line );

                        text = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                        if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( text != null )
                            {
                                text.setText( trackInfoYear );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        line = trackInfoView.findViewById( R.id.shoutcast_line );

                        text = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( text != null )
                            {
                                text.setText( trackInfoShoutcast );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.description_heading );
                        line = trackInfoView.findViewById( R.id.description_line );

                        text = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }
                            if ( text != null )
                            {
                                text.setText( trackInfoDescription );
                                text.setVisibility( View.VISIBLE );
                                // The description is the only part restored to its scroll offset;
                                // the scroll is posted so it runs after the dialog has been laid
                                // out.
                                final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                                if ( scrollView != null )
                                {
                                    scrollView.post( new Runnable() {
                                        public void run()
                                        {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }
                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }
                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }
                    }
                }

                break;
            }

            // Dialog 3 starts the fetch for pendingTrackItem each time it is prepared.
            case 3:
            {
                final AudioItem trackItem = pendingTrackItem;
                if ( trackItem != null )
                {
                    // Streams are fetched with PlaylistFetcher unless their URL matches
                    // lastBadHtml, in which case the dialog opens at once with an empty result.
                    if ( trackItem.type.isStream() )
                    {
                        if ( isDifferentFromLastBadHtml( trackItem.uri ) )
                        {
                            pendingTrackItem = trackItem;
                            PlaylistFetcher streamInfoTask = new PlaylistFetcher( new StreamInfoLoadListener( this, trackItem ) );

                            pendingTask = streamInfoTask;
                            streamInfoTask.execute( trackItem.uri );
                        }
                        else
                        {
                            // LoadResult.empty() makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo( trackItem, LoadResult.empty() );
                        }
                    }
                    else
                    {
                        // Non-stream tracks report through a TrackInfoDialogCallback, which is
                        // given the activity and the item.
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoDialogCallback( this, trackItem );

                        boolean async = true;
                        // Bundled tracks are opened from assets; a playlist folder is placed in
                        // front of the file name. For example folder music and file a.mp3 open
                        // music/a.mp3.
                        if ( trackItem.isAsset() )
                        {
                            TrackInfoLoader task = new TrackInfoLoader( callback );
                            pendingTask = task;
                            try
                            {
                                String trackFileName = trackItem.uri;
                                String folder = playlist.folder;
                                if ( folder != null && !"".equals( folder ) )
                                {
                                    trackFileName = folder + "/" + trackFileName;
                                }
                                // An asset that cannot be opened raises IOException and goes to
                                // the error path below.
                                AssetFileDescriptor afd = getAssets().openFd( trackFileName );
                                task.execute( afd );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                async = false;
                            }
                        }
                        else
                        {
                            // Tracks that are not assets are read from their URI by
                            // RemoteTrackInfoLoader.
                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader( callback );
                            pendingTask = task;
                            task.execute( trackItem.uri );
                        }

                        // When no loader started, the dialog removal and error toast are posted so
                        // they run after onPrepareDialog returns rather than during it.
                        if ( !async )
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            Runnable r = new Runnable() {
                                public void run()
                                {
                                    removeDialog( 3 );
                                    Toast.makeText( Audio358315.this, R.string.error_reading_audio_item_description, Toast.LENGTH_SHORT ).show();
                                }
                            };
                            if ( handler != null )
                            {
                                handler.post( r );
                            }
                        }
                    }
                }
                else
                {
                    // With no pending item, a recreated dialog has nothing to fetch, so it closes
                    // and reports the error.
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            removeDialog( 3 );
                            Toast.makeText( Audio358315.this, R.string.error_retrieving_track_information, Toast.LENGTH_SHORT ).show();
                        }
                    };
                    if ( handler != null )
                    {
                        handler.post( r );
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Routes the control buttons by view id; playback actions go to the service as intents.
     */
    @Override
    public void onClick( View v )
    {
        if ( v != null )
        {
            final int id = v.getId();

            // Play hands this playlist to the service and starts at the playlist's current index,
            // or index 0 without a playlist.
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;

                    Intent intent = new Intent( audioService.getPlayAction(),
                            null, this, audioService.getClass() );

                    int index = 0;
                    if ( playlist != null )
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra( "com.elvezo.momolandtopsong.extra.TRACK_INDEX", index );

                    // A player type of 0 is sent, as in the onStart binding.
                    intent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                // Pause and stop need a service reference; without one the tap does nothing.
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() ) );
                }
            }
            else if ( id == R.id.prev )
            {
                // When the service plays this playlist, previous and next go to it; otherwise they
                // only move the selection in the local list.
                if ( isServiceOnCurrentPlaylist() )
                {
                    startService( new Intent( audioService.getPrevAction(),
                            null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    // With no service on this playlist only the highlighted row changes; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isServiceOnCurrentPlaylist() )
                {
                    startService(
                            new Intent( audioService.getNextAction(),
                                    null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceType.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Shuffle toggles between sequential and shuffle and shows a toast naming the new
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                Playlist.RepeatMode repeatMode = getRepeatModePref();

                switch ( repeatMode )
                {
                    case OFF:
                    {
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                    }

                }
            }
        }
    }

    /**
     * Builds a row's context menu; each entry's group id names the action and its item id is the
     * list position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( playlist == null )
        {
            return;
        }

        // An invalid position gets no menu entries at all.
        if ( !playlist.isValidIndex( position ) )
        {
            return;
        }

        AudioItem item = playlist.getItem( position );

        if ( item != null )
        {
            String title = item.title;
            menu.setHeaderTitle( title );
            // Group 6 opens track info; it is added only when the row has an item.
            menu.add( 6, position, 0,
                    R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Setting a ringtone is offered only on devices with phone service; notification and alarm
        // sounds have no such check.
        if ( ringtoneMenuEnabled )
        {
            if ( isPhoneServiceAvailable() )
            {
                menu.add( 1, position, 0,
                        R.string.audio_context_menu_ringtone );
            }
        }

        if ( notificationMenuEnabled )
        {
            menu.add( 2, position, 0,
                    R.string.audio_context_menu_notification_sound );
        }

        if ( alarmMenuEnabled )
        {
            menu.add( 3, position, 0,
                    R.string.audio_context_menu_alarm_sound );
        }

        if ( shareMenuEnabled )
        {
            menu.add( 4, position, 0,
                    R.string.audio_context_menu_share );
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick( int position )
    {
        if ( position < 0 )
        {
            return;
        }

        playTrackAt( position );

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the event name by lowercasing the type: "Audio" gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return ( "Audio".toLowerCase() + "_event" );
    }

    /**
     * Makes the given row current and, with a service reference, plays it.
     */
    private void playTrackAt( int listIndex )
    {
        // The current index is set even when nothing is played below.
        if ( playlist != null )
        {
            playlist.setCurrentIndex( listIndex );
        }

        // The item is looked up through the adapter's playlist, which refreshAdapter keeps equal
        // to the activity's playlist.
        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem item = ( adapter != null
                ? ( adapter.playlist != null ? adapter.playlist.getItem( listIndex ) : null )
                : null );

        // Without an item at that index, or without a service, only the selection changes.
        if ( item != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.resumePosition = 0;
                audioService.setResuming( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.elvezo.momolandtopsong.extra.TRACK_INDEX", listIndex );
                startService( intent );

                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // An unbound service is bound again with the play intent; onServiceConnected then
                // redraws. Otherwise the controls are redrawn straight away.
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, using the item id as the list position; entries
     * from other menus come with id -1 and go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();

        if ( position != -1 )
        {
            // This is an item from our context menu
            int groupId = item.getGroupId();
            // Group 6 stores the item and opens the progress dialog, whose preparation starts the
            // fetch.
            if ( groupId == 6 )
            {
                if ( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if ( trackItem != null )
                    {
                        trackItem.type.isStream();
                        pendingTrackItem = trackItem;
                        showDialog( 3 );
                    }
                }
                return ( true );
            }

            // Groups 1 to 3 set a sound: with write-settings access they go straight to the
            // storage permission step, otherwise the write-settings request runs first.
            switch ( groupId )
            {
                case 1 :
                {
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setMediaWithPermission( 1, position );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, position );
                        }
                    }

                    break;
                }

                case 2 :
                {
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setMediaWithPermission( 2, position );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, position );
                        }
                    }

                    break;
                }

                case 3 :
                {
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            setMediaWithPermission( 3, position );

                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, position );
                        }
                    }

                    break;
                }

                case 4 :
                {
                    // Group 4 shares the chosen track's description as plain text.
                    if ( shareMenuEnabled )
                    {
                        Intent shareIntent = null;
                        if ( playlist != null )
                        {
                            AudioItem trackItem = playlist.getItem( position );
                            String text = null;
                            if ( trackItem != null )
                            {
                                // buildNowPlayingText wraps its text in the listening-to string,
                                // so the empty-text fallback applies only if that string itself
                                // resolves to nothing.
                                text = buildNowPlayingText( trackItem );

                                if ( text.length() == 0 )
                                {
                                    text = getString( R.string.listening_to, ActivityNames.getActivityName( this, activityIndex ) );
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );

                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }

                    break;
                }

                case 11:
                {
                    // Download the track and play it when done
                    if ( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream() )
                        {
                            // Group 11 downloads the track and plays it when done; the play
                            // request travels inside a PendingIntent given to the cache service.
                            int requestCode = IdGenerator.nextId();

                            String title = trackItem.title;

                            PendingIntent playIntent = null;

                            // The play intent carries the track index, playlist id and manager
                            // prefix so AudioService can find the right playlist once the download
                            // finishes.
                            Intent trackPlayIntent = new Intent( "com.elvezo.momolandtopsong.audio.action.PLAY", null, this, AudioService.class );
                            trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.TRACK_INDEX", position );
                            trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYER_TYPE", 0 );
                            if ( playlist != null )
                            {
                                trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYLIST_ID", playlist.id );
                            }
                            trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYLIST_MANAGER_PREFIX", Audio358315_PlaylistManager.getActionPrefix() );
                            if ( title != null && !title.isEmpty() )
                            {
                                trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.TITLE", title );
                            }
                            // A second PendingIntent lets the service reload the saved playlist
                            // file through the manager; it gets its own request code from
                            // IdGenerator so it is kept apart from the play PendingIntent.
                            Intent playlistManagerLoadIntent = Audio358315_PlaylistManager.createLoadIntent( this, "Audio358315_playlist.json" );
                            trackPlayIntent.putExtra( "com.elvezo.momolandtopsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, IdGenerator.nextId(), playlistManagerLoadIntent, 0 ) );
                            playIntent = PendingIntent.getService( this, requestCode, trackPlayIntent, 0 );

                            if ( playIntent != null )
                            {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the play PendingIntent.
                                if ( cacheService != null )
                                {
                                    cacheService.startDownload( trackItem.uri, false, true, playIntent );
                                }
                                else
                                {
                                    Intent i = new Intent( "com.elvezo.momolandtopsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    i.putExtra( "com.elvezo.momolandtopsong.extra.FROM_URI", trackItem.uri );
                                    i.putExtra( "com.elvezo.momolandtopsong.extra.AUTOPLAY", true );
                                    i.putExtra( "com.elvezo.momolandtopsong.extra.AUTOPLAY_INTENT", playIntent );
                                    startService( i );
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    // Download the track without playing it
                    if ( playlist != null )
                    {
                        // Group 12 downloads without playing, by the same two routes as group 11
                        // with autoplay false.
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null && trackItem.isCacheable() && !trackItem.type.isStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.download( trackItem.uri );
                            }
                            else
                            {
                                Intent i = new Intent( "com.elvezo.momolandtopsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                i.putExtra( "com.elvezo.momolandtopsong.extra.FROM_URI", trackItem.uri );
                                i.putExtra( "com.elvezo.momolandtopsong.extra.AUTOPLAY", false );
                                startService( i );
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancel a queued or running download
                    if ( playlist != null && cacheService != null )
                    {
                        // Group 13 cancels a download; it needs both a playlist and a bound cache
                        // service.
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null )
                        {
                            AudioCacheService service = cacheService;
                            String url = trackItem.uri;
                            // Only entries currently QUEUED or DOWNLOADING are cancelled; the
                            // cancel request goes to FileDownloader.
                            if ( service.currentCacheMap != null && url != null && url.length() > 0 )
                            {
                                CacheItem.Status status = service.currentCacheMap.getStatus( url );
                                final boolean queued = status == CacheItem.Status.QUEUED;
                                final boolean downloading = status == CacheItem.Status.DOWNLOADING;
                                if ( queued || downloading )
                                {
                                    Intent i = new Intent( "com.elvezo.momolandtopsong.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class );
                                    i.putExtra("com.elvezo.momolandtopsong.extra.FROM_URI", url);
                                    // The cancel request is stamped with the current time and
                                    // names the current cache file.
                                    i.putExtra("com.elvezo.momolandtopsong.extra.TIMESTAMP", System.currentTimeMillis());

                                    i.putExtra("com.elvezo.momolandtopsong.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                    service.startService( i );
                                }
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                {
                    // Groups 14 and 15 both play the row.
                    playTrackAt( position );

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Groups 16 and 17 pause or stop only when the chosen row is the service's
                    // current track on this playlist; for any other row they do nothing.
                    boolean isPlaylist = ( playlist != null );
                    boolean isCurrent = ( isPlaylist && audioService != null &&
                            playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( position ) );

                    if ( isCurrent )
                    {
                        audioService.resumePosition = 0;
                        audioService.setResuming( false );
                        startService( new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass() ) );
                    }
                    break;
                }

                case 17:
                {
                    boolean isPlaylist = ( playlist != null );
                    boolean isCurrent = ( isPlaylist && audioService != null &&
                            playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( position ) );

                    if ( isCurrent )
                    {
                        audioService.resumePosition = 0;
                        audioService.setResuming( false );
                        startService(
                                new Intent( audioService.getStopAction(),
                                        null, this, audioService.getClass() ) );
                    }
                    break;
                }

                case 18:
                {
                    // Reset the saved progress of the track
                    if ( audioService != null && playlist != null )
                    {
                        // Group 18 resets saved progress: the current track is also rewound to 0,
                        // and the stored progress for its URI is set to 0 when the cache service
                        // is bound.
                        boolean handled = false;
                        boolean isCurrent = ( playlist.isSameAs( audioService.getPlaylist() ) &&
                                playlist.isCurrentIndex( position ) );

                        if ( isCurrent )
                        {
                            audioService.resumePosition = 0;
                            audioService.setResuming( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                            {
                                // getRealIndex maps the list position to an index into
                                // playlist.items, the list the URI is taken from.
                                int realIndex = playlist.getRealIndex( position );
                                cacheService.setProgress( playlist.items.get( realIndex ).uri, 0 );
                            }
                            handled = true;
                        }
                        else
                        {
                            if ( cacheService != null )
                            {
                                int realIndex = playlist.getRealIndex( position );
                                cacheService.setProgress( playlist.items.get( realIndex ).uri, 0 );
                                handled = true;
                            }
                        }

                        if ( handled )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    // Delete the cached file
                    if ( playlist != null )
                    {
                        // Group 19 deletes the cached file, directly or through a DELETE intent
                        // when the cache service is not bound.
                        AudioItem trackItem = playlist.getItem( position );
                        if ( trackItem != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.delete( trackItem.uri );
                            }
                            else
                            {
                                Intent i = new Intent( "com.elvezo.momolandtopsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                i.putExtra( "com.elvezo.momolandtopsong.extra.FROM_URI", trackItem.uri );
                                startService( i );
                            }
                        }
                    }
                    break;
                }

                default :
                {
                    // Unknown groups go to the superclass, bypassing the final return true.
                    return ( super.onContextItemSelected( item ) );
                }
            }

            return ( true );
        }

        return ( super.onContextItemSelected( item ) );
    }

    /**
     * Formats an item as its title followed by album, artist and year in parentheses, skipping
     * empty parts, plus the URI for URL items, all wrapped in the listening-to string.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";

        if ( item != null )
        {
            String title = item.title;
            boolean hasTitle = ( title != null && title.length() > 0 );
            if ( hasTitle )
            {
                String album = item.album;
                String artist =  item.artist;
                String year = item.year;

                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );
                // For example title Song, album A, artist B and no year give "Song (A, B)"; artist
                // B with year 2000 and no album give "Song (B, 2000)".
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                        {
                            title += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist )
                    {
                        title += artist;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if ( item.isUrl() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // Without a title the URI stands alone; with neither, the listening-to string
                // receives an empty string.
                String uri = item.uri;

                if ( uri != null && uri.length() > 0 )
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return ( getString( R.string.listening_to, nowPlaying ) );
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it to the playlist
     * file; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio358315_PlaylistManager.class );

        // The manager is seeded with a playlist that has an id, modes and class name but no
        // tracks; the tracks come from the resource ids sent below.
        Playlist.Builder playlistBuilder = new Playlist.Builder( this );
        playlistBuilder.id = "Audio358315/playlist_825915_731979_358315";

        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModePref();
        playlistBuilder.repeatMode = getRepeatModePref();

        playlistBuilder.className = getClass().getName();

        Audio358315_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );

        // Resource ids are sent rather than contents, so the manager reads the arrays itself.
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358315_track_files );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358315_track_titles );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358315_track_descriptions );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358315_track_types );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.FILENAME",
                "Audio358315_playlist.json" );
        // With this flag the expanded playlist is saved, which is why the EXPANDED handler does
        // not save.
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( intent );
        // Shows the spinner, or records it until the menu exists.
        updateRefreshButton();

    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; 0 and
     * one day are the values passed in this class.
     */
    private void loadPlaylistWithMaxAge( long maxPlaylistAge )
    {
        Intent intent = new Intent( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.action.LOAD",
                null, Audio358315.this, Audio358315_PlaylistManager.class );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.FILENAME",
                "Audio358315_playlist.json" );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge );
        startService( intent );
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preference, then optionally shows a toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String text )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }

        }

        // When the service shares this playlist object the same playlist is updated twice, and the
        // copied order is the one shuffled just above.
        Playlist playlistToUpdate = ( audioService != null ? audioService.getPlaylist() : null );
        if ( playlistToUpdate != null )
        {
            playlistToUpdate.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service's playlist takes a copy of the local shuffled order when its item
                // count matches or it is empty, so both show the same order; otherwise it shuffles
                // itself. For example 10 and 10 items copy, while 10 and 12 reshuffle.
                boolean setShuffledListFromPlaylist = false;
                if ( playlist != null )
                {
                    if ( playlist.shuffledItems != null )
                    {
                        if ( playlistToUpdate.items == null ||
                                playlistToUpdate.items.size() == 0 ||
                                ( playlist.shuffledItems.size() == playlistToUpdate.items.size() ) )
                        {
                            playlistToUpdate.shuffledItems =
                                    new ArrayList<>( playlist.shuffledItems );
                            setShuffledListFromPlaylist = true;
                        }
                    }
                }
                if ( !setShuffledListFromPlaylist )
                {
                    playlistToUpdate.shuffle();
                }
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getPlaybackModePreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // commit writes synchronously, so the mode is on disk before getShuffleModePref
                // reads it back.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( text != null && text.length() > 0 )
        {
            showToast( text );
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary tint; SHUFFLE keeps the icon and uses the
     * default tint to show it is on.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( button == null )
        {
            return;
        }

        int tint;
        switch ( shuffleMode )
        {
            case SEQUENTIAL :
            {
                button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                tint = tintColor;
                break;
            }

            case SHUFFLE :
            {
                tint = defaultTintColor;
                break;
            }

            default :
            {
                button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                button.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                return;
            }
        }

        button.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preference, then
     * optionally shows a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String text )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPlaybackModePreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( text != null && text.length() > 0 )
        {
            showToast( text );
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the default tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( imageView == null )
        {
            return;
        }

        int tint;

        switch ( repeatMode )
        {
            case OFF:
            {
                imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                tint = tintColor;
                break;
            }

            case ONE_TRACK :
            {
                imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                tint = defaultTintColor;
                break;
            }

            case ALL_TRACKS :
            {
                imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                imageView.setColorFilter( ThemeAttrs.resolveColor( this,
                        R.attr.colorPrimary ) );
                tint = defaultTintColor;
                break;
            }

            default :
            {
                imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                return;
            }
        }

        imageView.setColorFilter( tint, PorterDuff.Mode.SRC_IN );
    }

    /**
     * Reads both modes from preferences, so the indicators show the stored choices whichever
     * playlist is loaded.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleModePref() );
        updateRepeatIndicator( getRepeatModePref() );
    }

    /**
     * Reads the stored repeat name with OFF as default; a stored name that is not a RepeatMode
     * constant makes valueOf throw. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlaybackModePreferences();
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return ( repeatMode );
    }

    /**
     * Same rules for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlaybackModePreferences();
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return ( shuffleMode );
    }

    /**
     * A named private preferences file, shared by any code that opens the same name, unlike
     * getPreferences, which belongs to this activity.
     */
    private SharedPreferences getPlaybackModePreferences()
    {
        return ( getSharedPreferences( "com.elvezo.momolandtopsong.AudioActivity", MODE_PRIVATE ) );
    }

    /**
     * Stores the first fully visible row, plus the player state and current index when a playlist
     * exists, in this activity's own preferences.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = 0;
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
            {
                listIndex = 0;
            }

            // refreshAdapter reads listIndex back from the same preferences.
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, scrolls to the saved row and
     * runs any pending auto-play.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // The activity serves as context and as both listeners of the adapter.
        if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter adapter = new PlaylistAdapter( this, this,
                    this, playlist );
            recyclerView.setAdapter( adapter );
        }
        else
        {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // A saved row past the end of a new, shorter playlist is still passed to scrollToPosition.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Auto-play needs a connected service; otherwise the request stays for onServiceConnected.
        if ( playlist != null )
        {
            if ( audioService != null )
            {
                if ( autoPlayTrack >= 0 )
                {
                    boolean sameAsService = playlist.isSameAs( audioService.getPlaylist() );
                    // Plays only when the service is stopped or is paused on another playlist;
                    // either way the request is used up. For example, with the service playing
                    // another playlist nothing plays and autoPlayTrack becomes -1.
                    if ( audioService.isStopped() || ( audioService.isPaused() && !sameAsService ) )
                    {
                        playTrackAt( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending  )
                {
                    boolean sameAsService = playlist.isSameAs( audioService.getPlaylist() );
                    if ( audioService.isStopped() || ( audioService.isPaused() && !sameAsService ) )
                    {
                        playTrackAt( 0 );
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.action.SAVE",
                null, this, Audio358315_PlaylistManager.class );
        intent.putExtra( "com.elvezo.momolandtopsong.PlaylistManager.extra.FILENAME", "Audio358315_playlist.json" );
        Audio358315_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    // Hands the new playlist to the service, keeping the current track selected when possible
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Does nothing without a service or a new playlist; otherwise the new playlist ends up in
        // the service with resumePosition 0.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if ( currentPlaylist != null )
            {
                Playlist.verifyState();
                // Compares the activity's existing playlist with the service's, field by field
                // unless they are the same object, to find whether the service is already on it.
                boolean same = true;
                Playlist other = playlist;
                if ( other != currentPlaylist )
                {
                    if ( other != null )
                    {
                        if ( !EqualsHelper.areEqual( currentPlaylist.className, other.className )
                                || !EqualsHelper.areEqual( currentPlaylist.id, other.id )
                                || !EqualsHelper.areEqual( currentPlaylist.source, other.source )
                                || !EqualsHelper.areEqual( currentPlaylist.folder, other.folder )
                                || !EqualsHelper.areEqual( currentPlaylist.shuffleMode, other.shuffleMode )
                                || !EqualsHelper.areEqual( currentPlaylist.loadMode, other.loadMode )
                                || !EqualsHelper.areEqual( currentPlaylist.repeatMode, other.repeatMode )
                                || !EqualsHelper.areEqual( currentPlaylist.title, other.title )
                                || !EqualsHelper.areEqual( currentPlaylist.items, other.items )
                                || !EqualsHelper.areEqual( currentPlaylist.shuffledItems, other.shuffledItems ) )
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                // When they differ, the new playlist must still be the same playlist as the
                // service's, per isSameAs, or the service is left alone.
                if ( !same )
                {
                    if ( !currentPlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's own current index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.isSame( currentPlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if ( currentItem != null )
                        {
                            // The search tries equals first, then a case-insensitive URI match.
                            // For example a current item with URI x that sits at index 6 of the
                            // new list gives index 6.
                            if ( newPlaylist.items != null )
                            {
                                int size = newPlaylist.items.size();
                                for ( int i = 0; i < size; i++ )
                                {
                                    if ( currentItem.equals( newPlaylist.items.get( i ) ) )
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if ( index == -1 )
                            {
                                String uri = currentItem.uri;
                                if ( newPlaylist.items != null && uri != null )
                                {
                                    int size = newPlaylist.items.size();
                                    for ( int i = 0; i < size; i++ )
                                    {
                                        if ( uri.equalsIgnoreCase( newPlaylist.items.get( i ).uri ) )
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A missing or invalid index leaves the new playlist's own current index.
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new playlist takes the service's state so the list shows the right play or
                // pause marker.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.resumePosition = 0;
        }
    }

    /**
     * True only with a service and a playlist that isSameAs the service's playlist; most UI
     * actions use this to decide whether to act on the service or only on the list.
     */
    boolean isServiceOnCurrentPlaylist()
    {
        return ( ( audioService != null ) && ( playlist != null ) &&
                playlist.isSameAs( audioService.getPlaylist() ) );
    }

    /**
     * A null URL counts as not different, so such a stream opens the dialog without a fetch.
     */
    private boolean isDifferentFromLastBadHtml( String url )
    {
        return ( url != null && !url.equals( lastBadHtml ) );
    }

    // True if the cached file for the given entry exists on storage
    private boolean fileExists( String path )
    {
        // Without a cache service, or with an empty path, the file counts as missing.
        return ( cacheService != null && path != null && path.length() > 0
                && new File( path ).exists() );
    }

    /**
     * Storage permission step for setting a sound; with permission granted the sound is set at
     * once, otherwise the permission is requested with the media type as request code and
     * onRequestPermissionsResult finishes the job.
     */
    private void setMediaWithPermission( final int type, final int listIndex )
    {
        pendingType = type;
        pendingPosition = listIndex;
        // The pending fields are set first so both the rationale dialog and the permission
        // callback can use them.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // When a rationale is due, the request is sent only after the user confirms; cancel or
            // dismissal drops it.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                    {
                                        // Request permissions for writing to external storage
                                        ActivityCompat.requestPermissions( Audio358315.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEUTRAL :
                                    default :
                                    {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );


            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        }
        else
        {
            // Media types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch ( type )
            {
                case 1 :
                {
                    setRingtone( listIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                }

                case 2 :
                {
                    setRingtone( listIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }

                case 3 :
                {
                    setRingtone( listIndex, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }

            // Cleared after a direct set; the request paths keep them for the callback.
            pendingType = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Called by the info loaders with their result; the dialog work is posted to the handler so it
     * runs on the main thread.
     */
    void showTrackInfo( final AudioItem item,
                        final LoadResult result )
    {
        // The task is cleared at once, so cancelling the progress dialog after this point does
        // nothing.
        pendingTask = null;
        pendingTrackItem = null;
        Runnable r = new Runnable() {
            public void run()
            {
                removeDialog( 3 );
                String shoutcast;

                // LoadResult.empty() is compared by identity and treated like null, giving just
                // the title and no metadata.
                if (result != null && result != LoadResult.empty())
                {
                    String lineSep = System.getProperty("line.separator");
                    // A song title from the result is added below the item title with a blank line
                    // between, so Radio and Tune become Radio, blank line, Tune.
                    if (result.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder sb = new StringBuilder();
                    // A non-zero status reads as online; listener counts, peak, maximum and
                    // bitrate follow on separate lines.
                    sb.append( getString( result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline ) );
                    sb.append( lineSep );

                    sb.append( getString( R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners ) );
                    sb.append( lineSep );

                    sb.append( getString( R.string.metadata_peak_listeners,
                            result.peakListeners ) );
                    sb.append( lineSep );
                    sb.append( getString( R.string.metadata_max_listeners,
                            result.maxListeners ) );
                    sb.append( lineSep );
                    sb.append( getString( R.string.metadata_bitrate,
                            result.bitrate ) );

                    shoutcast = sb.toString();
                }
                else
                {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }

                // Artist, album and year are always emptied here, so their sections stay hidden.
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set before the dialog is shown because onPrepareDialog fills
                // the fields only while it is true.
                showDialog( 2 );
                String url = item.uri;
                isDifferentFromLastBadHtml( url );
            }
        };
        if ( handler != null )
        {
            handler.post( r );
        }
    }

    /**
     * Hands the chosen item to SetRingtoneService, or shows a toast when storage is not writable,
     * there is no playlist or item, the item is a stream, or a ringtone is requested without phone
     * service.
     */
    private void setRingtone( int index, int ringtoneType )
    {
        // Only MEDIA_MOUNTED passes; read-only storage is refused.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem item = null;

                if ( playlist.isValidIndex( index ) )
                {
                    item = playlist.getItem( index );
                }

                if ( item != null )
                {
                    if ( !item.type.isStream() )
                    {
                        if ( !isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder and the type; its
                            // result comes back to SetRingtoneReceiver.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.elvezo.momolandtopsong.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.elvezo.momolandtopsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.elvezo.momolandtopsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                    else
                    {
                        final String typeName = getRingtoneTypeName( ringtoneType );
                        String errorMessage = getString( R.string.unable_to_set_live_stream, typeName );
                        Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            final String typeName = getRingtoneTypeName( ringtoneType );
            String errorMessage = getString( R.string.unable_to_set_no_external_storage, typeName );
            Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; other values throw, and
     * the callers in this class pass only these three.
     */
    private String getRingtoneTypeName( int type )
    {
        int resId = 0;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE : // 1;
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM : // 4;
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION : // 2;
            {
                resId = R.string.notification_sound;
                break;
            }

            default :
            {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }

        return ( getString( resId ) );
    }

    /**
     * Non-null only between onStart and onStop; the null checks there make registering and
     * unregistering happen once per cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used for every receiver registration.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any; replaced on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shows exactly one of play and pause: pause only when show is true and the service is on this
     * playlist, play in every other case.
     */
    void updatePlayPauseButtons( final boolean show )
    {
        boolean play = show && isServiceOnCurrentPlaylist();
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( play )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( play )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Polls the service once a second while it is playing and reposts itself only while that
     * holds; a position of -1 shows 0:00.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // The poll stops without reposting once seekBar is null, as after onStop.
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.formatTime( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Without a TelephonyManager the phone is assumed present; otherwise any phone type other than
     * none counts.
     */
    private boolean isPhoneServiceAvailable()
    {
        boolean available = true;
        TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );
        if ( telephonyManager != null )
        {
            final int phoneType = telephonyManager.getPhoneType();
            available = ( phoneType != TelephonyManager.PHONE_TYPE_NONE );
        }

        return ( available );
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so it is always allowed
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite( this );
        }

        return ( canWrite );
    }

    /**
     * Opens the system screen for letting this package write settings, using request code 50;
     * onActivityResult continues or drops the request.
     */
    private void requestWriteSettingsPermission( final int mediaType, final int listIndex )
    {
        pendingType = mediaType;
        pendingPosition = listIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                            {
                                // Only the OK button opens the settings screen; cancel and
                                // dismissal clear the pending request.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.elvezo.momolandtopsong" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE :
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_NEUTRAL :
                            default :
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog( String text, DialogInterface.OnClickListener onConfirmed,
                                   DialogInterface.OnCancelListener onCancelled )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this ).
                setMessage( text ).
                setPositiveButton( android.R.string.ok, onConfirmed );

        builder.setNegativeButton( android.R.string.cancel, onConfirmed );

        builder.setOnCancelListener( onCancelled ).
                create().
                show();
    }

    /**
     * The text is recorded even when the title view is missing, so it is still saved and restored.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        if ( trackTitleView == null )
        {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startTitleBlink()
    {
        if ( titleBlinkTimer != null )
        {
            BlinkTimer timer = titleBlinkTimer;
            if ( !timer.running )
            {
                timer.handler.postDelayed( timer.runnable, timer.interval );
                timer.running = true;
            }
        }
    }

    /**
     * Stops blinking and leaves the label visible; it does nothing until setCurrentTimeText has
     * found the label.
     */
    private void stopTitleBlink()
    {

        if ( titleBlinkTimer != null && currentTimeView != null )
        {
            BlinkTimer timer = titleBlinkTimer;
            timer.handler.removeCallbacks( timer.runnable );
            timer.running = false;
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Looks up the seek bar if needed and returns bar and label to 0:00.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText( String text )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Empty text shows nothing; otherwise the shared Toast takes the new text.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * With the refresh item present a progress bar replaces its icon; otherwise the request is
     * remembered in refreshActive for onCreateOptionsMenu.
     */
    private void updateRefreshButton()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, new ProgressBar( this ) );
            refreshActive = false;
        }
        else
        {
            refreshActive = true;
        }
    }

    /**
     * Restores the refresh icon and drops any remembered request.
     */
    private void hideRefreshButton()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }

        refreshActive = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service when it plays this playlist, or
     * resets them all when it does not.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            // Only a service on this playlist enables seeking.
            if ( audioService != null && isServiceOnCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                // The seek bar range is the track duration, the same unit as the positions shown.
                if ( audioService.isTrackLoaded() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // A title other than the no-track text is kept; the no-track text, or no
                    // recorded title, is replaced by the service's now-playing text.
                    if ( trackTitleView != null && statusText != null )
                    {
                        String title = statusText;
                        if ( !title.equals( getString( R.string.no_track ) ) )
                        {
                            // leave it as is
                        }
                        else
                        {
                            title = audioService.getNowPlayingText();
                            setTrackTitle( title );
                        }
                    }
                    else
                    {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle( title );
                    }

                    // A position of -1 shows 0:00, as does a duration of -1 below.
                    int seekPosition = audioService.getPosition();
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.formatTime( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    final int duration = audioService.getDuration();
                    String text = "0:00";
                    if ( duration != -1 )
                    {
                        text = TimeFormatter.formatTime( duration );
                    }
                    setTotalTimeText ( text );

                    // Starts the one-second poll; it keeps running only while the service is
                    // playing.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else
                {
                    // make sure we clear the seek bar position
                    seekBar.setProgress( 0 );
                }

                // Seeks only for user drags and only while the service is on this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress,
                                                   boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isServiceOnCurrentPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.formatTime( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // The buttons match the current playing state.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // make sure we clear the seek bar position
                seekBar.setEnabled( false );
                // With no service on this playlist the bar is disabled, the times read 0:00, the
                // title shows no track and blinking stops.
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
