/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * phase by writing a status name to private SharedPreferences and by sending local broadcasts.
 * LOAD reads a stored playlist through Playlist.PlaylistStore, rejects it as STALE when it is
 * older than a maximum age, and publishes it in a static field that EXPAND and SAVE later read.
 * EXPAND rebuilds the loaded playlist from resource string arrays through a
 * Playlist.PlaylistBuilder and can save the result afterwards. CANCEL is caught in onStartCommand
 * on the main thread, which flags the store and builder so the worker's checks see it. Static
 * helpers read the persisted status so other components can query progress.
 */
package com.daltalix.bestcoveranime;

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

public class Audio517244_PlaylistManager extends IntentService {
   
   /**
    * Shared by every instance of the service and by callers through
    * getLoadedPlaylist/setLoadedPlaylist. It is replaced only after a successful load or
    * expansion, and EXPAND and SAVE both work from whatever it holds at that moment.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because onStartCommand writes them on the main thread while
    * onHandleIntent reads them on the worker thread. Once set to true, cancelled is never reset
    * for the life of this instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile Playlist.PlaylistStore playlistStore;
   /**
    * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
    * broadcast read it for their STATUS extra.
    */
   private volatile PlaylistStatus status;
   
   public Audio517244_PlaylistManager() {
      super("Audio517244_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The maximum age of 0 turns off the staleness check in loadPlaylist, which only applies when
    * the age limit is above zero, so the stored playlist is accepted however old it is.
    */
   static Intent buildLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.LOAD", null, context, Audio517244_PlaylistManager.class);
      intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return "com.daltalix.bestcoveranime.Audio517244.PlaylistManager.";
   }

   /**
    * Returns null on cancel, load error, staleness or a missing file, and sets the matching status
    * in each case except a cancel without an error. Example: with maxAgeMillis 86,400,000 and a
    * stored timestamp 90,000,000 ms before now, age exceeds the limit, so the status becomes
    * STALE.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.playlistStore = new Playlist.PlaylistStore();
      Playlist playlist = null;
      PlaylistStatus failure;
      try {
         // The time is taken before load(), so time spent opening does not add to the age.
         long now = System.currentTimeMillis();
         this.playlistStore.load(this, fileName);
         // A cancelled load without an error leaves the status at LOADING and returns null;
         // onHandleIntent then sees isCancelled() and records CANCELLED_LOADING.
         if(this.playlistStore.isCancelled() || this.playlistStore.hasError()) {
            if(this.playlistStore.hasError()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
         }

         long age = now - this.playlistStore.timestampMillisecs;
         // a negative age means the stored time lies in the future
         if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
         }

         playlist = this.playlistStore.instantiatePlaylist(this);
         this.setStatus(PlaylistStatus.FRESH);
         // AudioService is told about the playlist before onHandleIntent stores it in
         // loadedPlaylist and broadcasts it.
         AudioService.notifyPlaylistLoaded(playlist);
         return playlist;
      } catch (FileNotFoundException notFound) {
         failure = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioException) {
         ioException.printStackTrace();
         failure = PlaylistStatus.ERROR_LOADING;
      }
      
      this.setStatus(failure);
      
      return playlist;
   }

   /**
    * The STATUS extra comes from the status field, so every caller sets the failure status before
    * calling this.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the persisted value rather than the field, so it works from any component even when no
    * service instance exists. Enum.valueOf throws IllegalArgumentException if the stored text is
    * not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.daltalix.bestcoveranime.Audio517244.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
    * broadcast. A successful save moves the status from SAVING to SAVED and broadcasts
    * PLAYLIST_SAVED with the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing playlistStore means onDestroy and a CANCEL now act on this save store rather
         // than the earlier load store.
         this.playlistStore = new Playlist.PlaylistStore(playlist);
         try {
            this.playlistStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
         }
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
   }

   /**
    * commit() writes synchronously, so the new status is already stored when getStatus is called
    * from another component.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.daltalix.bestcoveranime.Audio517244.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store is only flagged cancelled while it is loading or initializing, and not while the
      // status is SAVING, so a save under way is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isInitializing())) {
         this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isBuilding() || this.expander.isInitializing())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * IntentService calls this on a single worker thread, one queued intent at a time, so the LOAD,
    * EXPAND and SAVE branches never overlap within one instance.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME");
            // Without the extra the age limit is one day; buildLoadIntent always passes 0, which
            // disables it.
            long maxAgeMillis = intent.getLongExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }
            
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Checked after loadPlaylist returns, so a CANCEL that arrived during the load wins
            // over whatever result came back, including a successful one.
            if(this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }
            
            if(playlist == null) {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
               notLoadedIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Published before the broadcast so receivers can fetch it through
               // getLoadedPlaylist as soon as they get PLAYLIST_LOADED.
               loadedPlaylist = playlist;
               loadedIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME", fileName);
               loadedIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
            }
            
         } else if("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist expanded = null;
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps this expansion working on one playlist even if the static
            // field is replaced meanwhile.
            Playlist current = loadedPlaylist;
            if(current == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = current.id;
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME");
            boolean saveAfter = false;
            // "".equals(null) is false, so a missing file name still reads the flag; savePlaylist
            // then rejects the null name with ERROR_SAVING.
            if(!"".equals(fileName)) {
               saveAfter = intent.getBooleanExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, current.id);
               return;
            } else {
               Resources resources = this.getResources();
               // If getResources() returns null, expanded stays null and the method falls through
               // to ERROR_EXPANDING.
               if(resources != null) {
                  this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                  String[] filesArray = resources.getStringArray(filesResId);
                  String[] titlesArray = resources.getStringArray(titlesResId);
                  String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                  String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                  // Description, image, creator and info are copied from the current playlist, so
                  // only the tracks come from the resource arrays passed to setIfNotPresent.
                  expander.description = current.description;
                  expander.image = current.image;
                  expander.creator = current.creator;
                  expander.info = current.info;
                  expanded = expander.setIfNotPresent(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
               }
            }

            // Cancellation is tested before success, so a builder cancelled during build() is
            // reported as CANCELLED_EXPANDING even when it returned a playlist.
            if(expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if(expanded != null) {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.notifyPlaylistExpanded(expanded);
               Intent expandedIntent = new Intent();
               expandedIntent.setAction("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Stored before the broadcast, for the same reason as after a load.
               loadedPlaylist = expanded;
               expandedIntent.putExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.broadcastManager.sendBroadcast(expandedIntent);
               
               // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVED or
               // ERROR_SAVING.
               if(saveAfter) {
                  savePlaylist(expanded, fileName);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
            
         } else if("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its inputs are
            // rejected.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.daltalix.bestcoveranime.PlaylistManager.extra.FILENAME"));
         } else if("com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a CANCEL reaches the store
      // and builder while another intent is still being handled on the worker thread. The CANCEL
      // intent itself is still passed to super and later reaches onHandleIntent, where it does
      // nothing.
      if(intent != null && "com.daltalix.bestcoveranime.Audio517244.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistStore != null) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
