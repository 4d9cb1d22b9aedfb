/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves it back to private storage. Other components report results through local
 * broadcasts. Each status change is also written to SharedPreferences, so the static helpers can
 * read the state from any context. Queued intents run one at a time on the worker thread in
 * onHandleIntent. A CANCEL intent is also acted on at once in onStartCommand on the main thread,
 * which flags the loader and expander that the worker holds in volatile fields. A static current
 * playlist is filled by a successful load or expansion and then read by EXPAND and SAVE.
 */
package com.elvezo.momolandtopsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class Audio358315_PlaylistManager extends IntentService {
	/**
	 * Public actions.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Public broadcasts.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.elvezo.momolandtopsong.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvezo.momolandtopsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.elvezo.momolandtopsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.elvezo.momolandtopsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.elvezo.momolandtopsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elvezo.momolandtopsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvezo.momolandtopsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvezo.momolandtopsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvezo.momolandtopsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file that holds the persisted status under PREFS_STATUS.
	 */
	private static final String SHARED_PREFS_TAG = "com.elvezo.momolandtopsong.Audio358315.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Holds the playlist for the whole process. It is replaced only after a successful load or
	 * expansion and is also set from outside through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public static String getActionPrefix() {
		return "com.elvezo.momolandtopsong.Audio358315.PlaylistManager.";
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio358315_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Mirrors the persisted status for this instance. It is volatile because onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both fields are replaced for each load, save or expansion, and are volatile so that
	 * cancellation from the main thread reaches the worker.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio358315_PlaylistManager() {
		super("Audio358315_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left to finish while the status is SAVING; any other
		// running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Loader.State.LOADING || this.playlistLoader.state == Playlist.Loader.State.SAVING))
			this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.STARTED || this.playlistExpander.state == Playlist.Expander.State.EXPANDING))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);		
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms, but createLoadIntent
				// always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);	// default: 24 hrs.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
					Intent broadcastIntent;
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was built.
					if (this.cancelled || 
							this.playlistLoader != null && this.playlistLoader.isCancelled() ||
							this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				if (currentPlaylist != null) {
					// Missing resource ids default to 0, which getStringArray cannot resolve, so
					// callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// cancelled stays true for the rest of this service instance, so any later
					// EXPAND it handles ends here.
					if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the id and name, then copies title, image,
								// description and extras, so the expanded playlist keeps them.
								this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
								if (this.playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistExpander.title = currentPlaylist.title;
									this.playlistExpander.image = currentPlaylist.image;
									this.playlistExpander.description = currentPlaylist.description;
									this.playlistExpander.extras = currentPlaylist.extras;
									playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					// A cancel from onStartCommand can arrive while expand runs, so the check is
					// repeated afterwards.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; the current playlist is
						// replaced just after.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status through
						// SAVING to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
                            this.savePlaylist(playlist, playlistFilename);
						}
					} else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
				} else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {	// Cancel intent
				this.cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				// stopSelf leads to onDestroy, which also cancels a running loader or expander.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.Loader();
		if (this.playlistLoader != null) {			
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long currentMillisecs = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistFilename);
				boolean notLoaded = this.playlistLoader.isCancelled() || 
						this.playlistLoader.state == Playlist.Loader.State.FAILED;
				if (!notLoaded) {
					long age = currentMillisecs - this.playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 ms, an age of 90,000,000 ms gives
					// STALE. A negative age, from a timestamp later than now, is also treated as
					// stale.
					if (maxAgeMillisecs <= 0L ||
							(age >= 0L && age <= maxAgeMillisecs)) {
						playlist = new Playlist(this.playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before it is returned to
						// onHandleIntent.
						AudioService.playlistLoaded(playlist);
					} else {								
                        this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException fnfex) {	// doesn't exist
                this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes through a Loader built from the playlist to a private app file. MODE_PRIVATE replaces
	 * any earlier file with the same name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.Loader(playlist);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.state = Playlist.Loader.State.SAVING;
				DataOutputStream dataos = null;
				try {
					dataos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					this.playlistLoader.write(dataos);
					this.playlistLoader.state = Playlist.Loader.State.COMPLETED;		// Playlist saved completely
				} catch (IOException ioex) {
					this.playlistLoader.state = Playlist.Loader.State.FAILED;	// Saving failed
					throw ioex;
				} finally {
					if (dataos != null) {
						// Flushed and closed even on failure, closed even when the flush fails;
						// an exception here also ends in ERROR_SAVING.
						try {
							dataos.flush();
						} finally {
							dataos.close();
						}
					}
				}
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from other components sees the new value at
	 * once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell a cancellation, a missing file and a failure apart.
	 * Null arguments are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
