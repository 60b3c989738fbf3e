/*
 * When its alarm fires, posts a ToggleRequestEvent2 with the arguments false, false, 1 on the
 * shared Otto bus, then broadcasts the update and close-screen actions; ScreenActivity schedules
 * this alarm and finishes on the close-screen action.
 */
package com.zenlerel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenlerel.bus.BusProvider;
import com.zenlerel.bus.ToggleRequestEvent2;
import com.squareup.otto.Bus;

public class AutoOffAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        Bus bus = BusProvider.getBus();
        bus.register(this);
        bus.post(new ToggleRequestEvent2(false, false, 1));
        bus.unregister(this);

        pContext.sendBroadcast(new Intent("app.real.flashlight.updatebroadcast"));
        pContext.sendBroadcast(new Intent("app.real.flashlight.closescreen"));
    }
}
