/*
 * Shadow that hands a broadcast to its receiver only if, at the moment of delivery, the receiver
 * is still registered with the application; otherwise the broadcast is dropped.
 */
package com.tortemex.fhdt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part: a broadcast that was sent before its receiver was unregistered does not reach it
 * any more (the receiver's dispatcher is forgotten on unregistering); Robolectric still delivers it.
 * Use with {@code @Config(shadows = UnregisteredReceiverShadow.class)}.
 */
@Implements(BroadcastReceiver.class)
public class UnregisteredReceiverShadow extends ShadowBroadcastReceiver {

    /**
     * The receiver this shadow stands for, injected by Robolectric.
     */
    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // The check runs when the looper delivers, not when the broadcast is sent, so an
        // unregister in between drops the broadcast. A match is by identity, and a dropped
        // broadcast leaves abort untouched.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() == real) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
