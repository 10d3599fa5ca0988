package com.daltalix.bestcoveranime;

import android.widget.Toast;

final class Audio517244$19 implements Runnable {
   final Audio517244 this$0;

   Audio517244$19(Audio517244 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dismisses dialog 3, then reports the failure with a long toast.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
