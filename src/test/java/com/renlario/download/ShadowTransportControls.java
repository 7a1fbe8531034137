/*
 * Robolectric shadow for MediaController.TransportControls that turns prepareFromSearch, play,
 * pause and stop into reflective calls on the mCbStub object of the MediaSession held in the
 * static session field, calling the method whose name adds an "on" prefix. Every call needs a test
 * to have set session first; otherwise the lookup fails and is rethrown unchecked.
 */
package com.renlario.download;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * Host behaviour: Robolectric's media_session service drops transport control calls, so each call
 * is handed to the session's own callback stub, as the system service does on a device.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {

    static MediaSession session;

    static void call(String name, Object... args) {
        try {
            Object stub = field(session, "mCbStub");
            for (Method m : stub.getClass().getMethods()) {
                // Every method with that name and a parameter count of three plus the given
                // arguments is invoked.
                if (m.getName().equals(name) && m.getParameterCount() == 3 + args.length) {
                    Object[] all = new Object[3 + args.length];
                    // Three fixed leading arguments come first, the package name and two zeros,
                    // followed by the call's own arguments.
                    all[0] = "com.renlario.mzy";
                    all[1] = 0;
                    all[2] = 0;
                    System.arraycopy(args, 0, all, 3, args.length);
                    m.invoke(stub, all);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search climbs the
        // superclasses; NoSuchFieldException is thrown only when none declares the name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Implementation
    protected void prepareFromSearch(String query, Bundle extras) {
        // Null extras pass through as null; otherwise the callback receives the result of
        // AppHarness.copy rather than the caller's bundle.
        call("onPrepareFromSearch", query, extras == null ? null : AppHarness.copy(extras, Bundle.CREATOR));
    }

    @Implementation
    protected void play() {
        call("onPlay");
    }

    @Implementation
    protected void pause() {
        call("onPause");
    }

    @Implementation
    protected void stop() {
        call("onStop");
    }
}
