package com.daltalix.bestcoveranime;

final class Audio517270$16 implements com.daltalix.bestcoveranime.AudioFetchTask.Listener {
	
	Audio517270$16(Audio517270 a, AudioItem item)
    {
        this$0 = a;
        val$a = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        Audio517270.showTrackInfo(this$0, val$a, shoutcastInfo);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text; other codes are ignored.
        if(i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
    }

    final Audio517270 this$0;
    final AudioItem val$a;
}
