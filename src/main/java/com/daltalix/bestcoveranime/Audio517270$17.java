package com.daltalix.bestcoveranime;

final class Audio517270$17 implements com.daltalix.bestcoveranime.TrackInfoFetchTask.TrackInfoCallback {
	
	Audio517270$17(Audio517270 a, AudioItem item)
    {
        this$0 = a;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio517270.dismissLoadingState(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result leaves artist, album and year as empty strings rather than null, so
        // populateTrackInfo always gets strings.
        if(null != trackInfo)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio517270.populateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio517270.hideTrackInfoPanel(this$0);
        this$0.showDialog(2);
    }

    final Audio517270 this$0;
    final AudioItem val$a;
}
