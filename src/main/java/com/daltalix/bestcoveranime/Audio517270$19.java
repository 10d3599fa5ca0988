package com.daltalix.bestcoveranime;

import android.widget.Toast;

final class Audio517270$19 implements Runnable {
	
	Audio517270$19(Audio517270 a)
    {
        this$0 = a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio517270 this$0;
}
