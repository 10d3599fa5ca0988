package com.daltalix.bestcoveranime;

/**
 * Listener for a fetch task whose errors only sometimes reach fetchError.
 */
final class Audio517264$16 implements AudioFetchTask.Listener {
   final Audio517264 this$0;
   final AudioItem val$item;

   Audio517264$16(Audio517264 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message in fetchError; any other error code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.fetchError = message;
      }

   }

   @Override
   public final void onInfo(ShoutcastInfo info) {
      Audio517264.access$3300(this.this$0, this.val$item, info);
   }
}
