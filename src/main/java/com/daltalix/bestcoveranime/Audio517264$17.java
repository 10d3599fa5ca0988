package com.daltalix.bestcoveranime;

final class Audio517264$17 implements TrackInfoCallback {
   final Audio517264 this$0;
   final AudioItem val$item;

   Audio517264$17(Audio517264 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onComplete(TrackInfo trackInfo) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audio517264.access$5300(this.this$0);
      this.this$0.infoName = this.val$item.name;
      // A null result still opens the info view with artist, title and album blank. Name and URL
      // always come from the item.
      if(trackInfo != null) {
         this.this$0.infoArtist = trackInfo.artist;
         this.this$0.infoTitle = trackInfo.title;
         this.this$0.infoAlbum = trackInfo.album;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoTitle = "";
         this.this$0.infoAlbum = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoUrl = this.val$item.url;
      Audio517264.access$5100(this.this$0);
      this.this$0.showInfo = true;
      Audio517264.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
