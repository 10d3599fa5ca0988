package com.daltalix.bestcoveranime;

final class Audio517244$18 implements Runnable {
   final Audio517244 this$0;
   final AudioItem val$item;

   Audio517244$18(Audio517244 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Opens the info view with only the item's name and URL. Every track field is blanked so no
    * earlier values remain.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio517244.access$5300(this.this$0);
      Audio517244.access$5500(this.this$0);
      this.this$0.infoName = this.val$item.name;
      this.this$0.infoArtist = "";
      this.this$0.infoTitle = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio517244.access$5100(this.this$0);
      this.this$0.showInfo = true;
      this.this$0.showDialog(2);
   }
}
