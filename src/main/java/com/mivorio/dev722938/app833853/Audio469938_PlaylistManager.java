/*
 * Runs as an IntentService that loads, expands and saves playlists on its single worker thread,
 * handling one queued intent at a time. Each phase is recorded through setStatus, both in a
 * volatile field and under "STATUS" in a private SharedPreferences file, so other components can
 * poll it with readStatus and the isLoading, isSaving and isExpanding helpers. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error), and a loaded or expanded
 * playlist is kept in the static currentPlaylist, which the EXPAND and SAVE actions then read. A
 * CANCEL intent is acted on in onStartCommand on the main thread, so it can flag the loader or
 * expander while the worker thread is still busy.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev722938.app833853.Playlist.PlaylistBuilder;
import com.mivorio.dev722938.app833853.Playlist.PlaylistLoader;
import com.mivorio.dev722938.app833853.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469938_PlaylistManager extends IntentService {

  // Context constants
  // =================

  private static final String prefix = "com.mivorio.dev722938.app833853.Audio469938.PlaylistManager.";

  // Prefix of the intent extras, which does not contain the activity name.
  private static final String extraPrefix = "com.mivorio.dev722938.app833853.PlaylistManager.";

  // Static methods
  // ==============

  public static String getPrefix() {
    return prefix;
  }

  /**
   * Static, so it is shared by every service instance and by callers; it is replaced only after a
   * successful load or expansion, or through setCurrentPlaylist.
   */
  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {

    Audio469938_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it answers even when no service
   * instance is running; it reflects the last status written.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {

    return (readStatus(contextWrapper)) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving, because an expansion may end by saving the result.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been written yet. Stored names come from
   * PlaylistStatus.name() in saveStatus, so valueOf maps them back; a name with no matching
   * constant would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This file name must match the one used in saveStatus, or this method will never find the
    // key.
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {

      if (prefs.contains("STATUS")) {
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }

    return status;
  }

  /**
   * A max age of 0 switches the staleness check in loadPlaylist off, because that check requires
   * maxAgeMillisecs > 0, so a saved file is accepted however old it is. Without this extra,
   * onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent(prefix + "action.LOAD", null, context, Audio469938_PlaylistManager.class);
    intent.putExtra(extraPrefix + "extra.FILENAME", filename);
    intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  // Instance fields
  // ===============

  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it is never cleared for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the current load or save; onStartCommand and onDestroy use it to cancel.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; broadcastError reads it when building the error
   * intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Instance methods
  // ================

  public Audio469938_PlaylistManager() {

    // IntentService uses this name for its worker thread.
    super("Audio469938_PlaylistManager");
  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Must be ready before onHandleIntent broadcasts anything; onCreate always runs before any
    // intent is delivered.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the
    // current job. The CANCEL intent is still passed to super, queued, and later reaches the empty
    // CANCEL branch of onHandleIntent.
    if (intent != null) {
      String action = intent.getAction();

      if ((prefix + "action.CANCEL").equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service also leads to onDestroy, which cancels whatever is still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {

    // The loader is left alone while SAVING so that destroying the service does not interrupt a
    // save in progress.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if ((prefix + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
        // one day
        long maxAgeMillisecs = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);

        // A missing or empty filename is reported as ERROR_LOADING before any loader is created;
        // for null, the error broadcast carries no filename extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Any cancellation, from the flag, the loader or the expander, wins over the result, so
        // even a playlist that loaded is reported as CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else {

          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // currentPlaylist is updated before the broadcast is sent, so receivers that call
              // getCurrentPlaylist see the new playlist.
              Audio469938_PlaylistManager.currentPlaylist = playlist;

              broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);
              broadcastIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader was cancelled.
            broadcastIntent.putExtra(extraPrefix + "extra.STATUS", status.name());
            broadcastIntent.putExtra(extraPrefix + "extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } // begin of expansion action
      else if ((prefix + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Takes a local snapshot so the whole expansion works on one playlist even if the static
        // field changes meanwhile.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;

          // Callers must supply all four string-array resource IDs. 0 is not a valid resource ID,
          // and getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
          // Only an empty filename disables the save. A null filename with the flag set still
          // reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);

          Playlist newPlaylist = null;
          // Cancellation before the build is reported here once; the status check further down
          // sees CANCELLED_EXPANDING and sends nothing more.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } // begin of task execution
          else
            if (playlist != null) {

              Resources res = getResources();
              if (res != null) {
                // Stored in the field so that a CANCEL handled in onStartCommand can call
                // expander.cancel() while the build is running.
                expander = new PlaylistBuilder(playlist.id, playlist.name);

                if (expander != null) {

                  String files[] = res.getStringArray(filesResId);
                  String titles[] = res.getStringArray(titlesResId);
                  String descriptions[] = res.getStringArray(descriptionsResId);
                  String trackTypes[] = res.getStringArray(trackTypesResId);

                  // The builder is created with only the id and name, so the remaining metadata is
                  // copied over from the old playlist.
                  expander.description = playlist.description;
                  expander.album = playlist.album;
                  expander.artist = playlist.artist;
                  expander.imageUrl = playlist.imageUrl;

                  newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }

          // The checks run in this order: cancellation already reported, cancellation of the
          // builder, success, and otherwise ERROR_EXPANDING.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // The cancellation has already been reported.
          }
          else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told about the new playlist before the broadcast is sent and before
            // currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              Audio469938_PlaylistManager.currentPlaylist = newPlaylist;

              broadcastIntent.putExtra(extraPrefix + "extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs after the EXPANDED broadcast, so receivers get that first and then
            // either PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } // end of expansion action
      else if ((prefix + "action.SAVE").equals(action)) {
        // SAVING is also what onDestroy checks to leave the loader running. The playlist saved is
        // whatever currentPlaylist holds at this moment; if it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else
        if ((prefix + "action.CANCEL").equals(action)) {
          // Do nothing here.
        }
    }
  }

  // Private methods
  // ===============

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    // Returns a playlist only in the FRESH case; on every other outcome it returns null and the
    // status field tells why. The local status variable shadows the field, and only setStatus
    // updates the field.
    Playlist playlist = null;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    loader = new PlaylistLoader();
    if (loader != null) {

      try {
        // The time is taken before opening the file, so age is measured from when the load
        // started.
        long now = System.currentTimeMillis();

        loader.open(this, filename);

        // On cancellation the status is left as LOADING; only a failure sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long ageMillisecs = now - loader.timestamp;

          // Example: with the one-day default of 86,400,000 ms and a file saved two days ago, the
          // age is 172,800,000 ms, which is more than the limit, so the result is STALE. A
          // negative age, meaning a timestamp in the future, is also treated as stale.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) // If
                                                                                           // older
                                                                                           // than
                                                                                           // max
                                                                                           // age.
          {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND separately from other I/O errors.
        status = PlaylistStatus.NOT_FOUND;

        setStatus(status);
      }
      catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;

        setStatus(status);
      }
    }

    return playlist;
  }

  /**
   * Every call ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
   * ERROR_SAVING for bad arguments or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    IOException error = null;
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces the loader field with one that wraps the playlist; while the status is SAVING,
    // onDestroy does not cancel it.
    loader = new PlaylistLoader(playlist);
    if (loader != null) {

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        error = e;
      }
    }

    if (error != null) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a readStatus call from another component made right after
   * this returns sees the new value.
   */
  private void saveStatus(String name, PlaylistStatus status) {

    SharedPreferences sp = getSharedPreferences("com.mivorio.dev722938.app833853.Audio469938.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {

        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Every status change goes through here so the field and the persisted value stay in step.
   */
  private void setStatus(PlaylistStatus newStatus) {

    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  /**
   * The STATUS extra is taken from the field when this is called, so callers set the status first;
   * every call in this class does so.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(prefix + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(extraPrefix + "extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra(extraPrefix + "extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {

    Intent intent = new Intent();
    intent.setAction(prefix + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(extraPrefix + "extra.FILENAME", filename);

    broadcastManager.sendBroadcast(intent);
  }
}
