/*
 * Runs playlist work on the IntentService worker thread. LOAD intents read a playlist file through
 * Playlist.PlaylistLoader. EXPAND intents grow the shared current playlist from four string-array
 * resources through Playlist.PlaylistExpander. SAVE intents write the current playlist back to a
 * file. Each step records its status both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static getStatus, isLoading, isSaving and isExpanding
 * helpers. Results and failures go out as local broadcasts carrying the file name, the playlist id
 * or the status name, and a CANCEL intent acts at once in onStartCommand by flagging the loader
 * and expander that the worker checks between steps.
 */
package com.bririvia.gharib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584045551_39e2f991d9_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent reads them on the worker thread; the loader and expander are replaced on each
   * load, save or expand.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL intent in onStartCommand, and read after loading and before expanding.
   */
  private volatile boolean cancelled;

  /**
   * Static, so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE
   * both work on whatever is stored here.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1584045551_39e2f991d9_PlaylistManager() {
    super(Audioplayer_1584045551_39e2f991d9_PlaylistManager.class.getSimpleName());
  }

  /**
   * Passes a maximum age of 0, so a load started from this intent ignores the file's age; an
   * intent without that extra falls back to one day in onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String fileName) {
    Intent intent;
    (intent = new Intent("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.LOAD", null, context, Audioplayer_1584045551_39e2f991d9_PlaylistManager.class)).putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null, and on null the status field tells why. Example: with the
   * one-day default of 86,400,000 ms and a file last modified 25 hours ago, age is 90,000,000 ms,
   * so the status becomes STALE and nothing is loaded.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    PlaylistStatus errorStatus;
    if(this.loader != null) {
      try {
        long now = System.currentTimeMillis();
        this.loader.prepare(this, fileName);
        // A loader cancelled during prepare sets no status here, so the status stays LOADING and
        // null is returned; onHandleIntent then sees the cancelled loader.
        if(!this.loader.isCancelled() && !this.loader.isFinished()) {
          // A non-positive maximum age disables the staleness check.
          long age = now - this.loader.lastModified;
          // A lastModified later than now gives a negative age, which also counts as stale.
          if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
          }

          playlist = this.loader.load(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        } else if(this.loader.isFinished()) {
          // A file with nothing to load.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }

      // Reached only from the two catch blocks, mapping a missing file to NOT_FOUND and any other
      // I/O failure to ERROR_LOADING.
      this.setStatus(errorStatus);
    }

    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, so it works from any component holding a context.
   * With no stored value it returns UNKNOWN, and Enum.valueOf throws IllegalArgumentException if
   * the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences;
    if((preferences = wrapper.getSharedPreferences("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager", Context.MODE_PRIVATE)) != null && preferences.contains("STATUS")) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * The action and broadcast strings used by this service all begin with this prefix.
   */
  public static String getActionPrefix() {
    return "com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from save all end at
   * ERROR_SAVING with an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with
   * the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if(playlist != null && fileName != null && !"".equals(fileName)) {
      label55: {
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist to save, replacing any loader from an earlier
        // load; onDestroy does not cancel it while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
          return;
        }

        try {
          this.loader.save(this, fileName);
          this.setStatus(PlaylistStatus.SAVED);
          this.broadcastSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
          // Leaves the labelled block and falls through to the error status and broadcast below.
          break label55;
        }

        return;
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, (String)null);
  }

  /**
   * Updates the in-memory field first, which the broadcasts read, then the stored copy, which
   * getStatus reads.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    this.saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName) {
    Intent intent;
    (intent = new Intent()).setAction("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences preferences;
    if((preferences = this.getSharedPreferences("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager", Context.MODE_PRIVATE)) != null) {
      SharedPreferences.Editor editor;
      if((editor = preferences.edit()) != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }

  }

  /**
   * The STATUS extra carries the current status name, so setStatus must run before this method;
   * the file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent;
    (intent = new Intent()).setAction("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", this.status.name());
    if(fileName != null) {
      intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", fileName);
    }

    if(playlistId != null) {
      intent.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus current;
    return (current = getStatus(wrapper)) == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  /**
   * Like isLoading, this treats EXPANDING as busy.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus current;
    return (current = getStatus(wrapper)) == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast below goes through this manager, so it has to exist before any intent is
    // handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // On destroy a running load is marked cancelled, but a save in progress is left to finish.
    if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isBusy() || this.loader.isActive())) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on a single worker thread, one intent at a time, so LOAD, EXPAND
    // and SAVE never overlap within the service.
    if(intent != null) {
      String action = intent.getAction();
      if("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME");
        // Without this extra the maximum age defaults to one day (DateUtils.DAY_IN_MILLIS).
        long maxAgeMillis = intent.getLongExtra("com.bririvia.gharib.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist playlist;
        if(fileName != null && !"".equals(fileName)) {
          playlist = this.loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over a successful load: the status becomes CANCELLED_LOADING,
          // currentPlaylist is left unchanged and no PLAYLIST_LOADED broadcast goes out.
          if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, (String)null);
            return;
          }

          Intent broadcast;
          // A null playlist without cancellation is reported with the status loadPlaylist left,
          // such as STALE, NOT_FOUND or ERROR_LOADING.
          if(playlist != null) {
            if(playlist != null) {
              (broadcast = new Intent()).setAction("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            (broadcast = new Intent()).setAction("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcast);
          }

          return;
        }

        // A null or empty file name is reported as ERROR_LOADING.
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(fileName, (String)null);
      } else {
        if("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.EXPAND".equals(action)) {
          this.setStatus(PlaylistStatus.EXPANDING);
          Playlist current;
          // Expansion works on the shared currentPlaylist; with none loaded it reports
          // ERROR_EXPANDING with neither a file name nor an id.
          if((current = currentPlaylist) != null) {
            String playlistId = current.id;
            // Each resource id defaults to 0 when its extra is absent, and it is resolved with
            // getStringArray below.
            int filesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.bririvia.gharib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME");
            // Saving needs both the flag and a non-empty name; a null name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.bririvia.gharib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            // Only a cancel that arrived before this point stops the expansion early; a later one
            // is caught by the expander check after expand.
            if(this.cancelled) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError((String)null, current.id);
              expanded = null;
              return;
            } else if(current != null) {
              Resources resources = this.getResources();
              if(resources != null) {
                this.expander = new Playlist.PlaylistExpander(current.id, current.path);
                if(this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander playlistExpander = this.expander;
                  // The expander is seeded with the current playlist's tracks, items, tag and
                  // source before expand adds the four resource arrays and build produces the new
                  // Playlist.
                  playlistExpander.tracks = current.tracks;
                  playlistExpander.items = current.items;
                  playlistExpander.tag = current.tag;
                  playlistExpander.source = current.source;
                  expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                  expanded = null;
                }
              } else {
                expanded = null;
              }
            } else {
              expanded = null;
            }

            // A cancel during expand discards even a fully built result and reports
            // CANCELLED_EXPANDING with the original id.
            if(this.expander != null && this.expander.isCancelled()) {
              this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              this.broadcastError((String)null, playlistId);
              return;
            }

            if(expanded != null) {
              this.setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist, which replaces currentPlaylist
              // afterwards.
              AudioService.onPlaylistExpanded(expanded);
              if(expanded != null) {
                Intent broadcast;
                (broadcast = new Intent()).setAction("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcast.putExtra("com.bririvia.gharib.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(broadcast);
              }

              // The save runs only after the PLAYLIST_EXPANDED broadcast, so listeners hear of the
              // expansion before PLAYLIST_SAVED or the save error.
              if(saveAfterExpanding) {
                this.savePlaylist(expanded, fileName);
              }
              return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, playlistId);
            return;
          }

          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError((String)null, (String)null);
        } else if("com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.SAVE".equals(action)) {
          this.setStatus(PlaylistStatus.SAVING);
          // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
          this.savePlaylist(currentPlaylist, intent.getStringExtra("com.bririvia.gharib.PlaylistManager.extra.FILENAME"));
          return;
        }

        "com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.CANCEL".equals(action);
        // CANCEL is acted on in onStartCommand, so it ends here with no status change, as does any
        // unknown action.
        return;
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancellation has to take effect at once, not after the queued work.
    if(intent != null && "com.bririvia.gharib.Audioplayer_1584045551_39e2f991d9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      // The worker may be mid-load when this runs; it sees the flag and the loader's CANCELLED
      // state at its next check, after the current step.
      this.cancelled = true;
      if(this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null) {
        this.expander.cancel();
      }

      this.stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
