/*
 * Forwards any received broadcast to MainActivity to restart its on-screen countdown; the intent's
 * contents are ignored.
 */
package com.valribex.tanktimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Startet die nächste Timer-Runde in der MainActivity
        MainActivity.startNextRoundFromBackground();
    }
}
