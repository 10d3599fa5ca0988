package com.daltalix.bestcoveranime;

final class Audio517270$18 implements Runnable {
	
	Audio517270$18(Audio517270 a, AudioItem item)
    {
        this$0 = a;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio517270.dismissLoadingState(this$0);
        // Same result as a lookup that returns nothing: only title and description come from the
        // item. Here the panel is hidden before populating.
        Audio517270.hideTrackInfoPanel(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio517270.populateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio517270 this$0;
    final AudioItem val$a;
}
