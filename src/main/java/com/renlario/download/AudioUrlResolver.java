/*
 * Resolves a direct audio stream URL for an id by running the lookup on a new thread and blocking
 * the caller with join, so the result comes back as a plain return value. On its first use, the
 * worker creates the shared OkHttpHolder client and sets up i_2 if i_2.a() is null. It then scans
 * the streams and keeps the entry with the highest trackBitrate whose format string equals "m4a",
 * ignoring case. Any exception, no match, or an interrupted join yields null.
 */
package com.renlario.download;

import java.util.Locale;

import org.b.a.a.i_2;

public class AudioUrlResolver {

    public static String resolveAudioUrl(final String id) {
        try {
            // A one-element array lets the anonymous Runnable hand back its result; the empty
            // string means nothing was found.
            final String[] uri = {""};
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (OkHttpHolder.getInstance() == null) {
                            OkHttpHolder.init(new okhttp3.OkHttpClient.Builder());
                        }
                        if (i_2.a() == null) {
                            i_2.a(OkHttpHolder.getInstance(), new org.b.a.a.i.a_2(Locale.getDefault().getCountry(), Locale.getDefault().getLanguage()));
                        }
                        org.b.a.a.g.c.a.f audio = (org.b.a.a.g.c.a.f) i_2.a(0).d(id);
                        audio.b();
                        int trackBitrate = 0;
                        String trackUrl = ResourceStrings.getBlankValue();
                        for (org.b.a.a.h.a_2 stream : audio.k()) {
                            // Strictly greater keeps the first stream among equal values, and any
                            // stream not in m4a format is never chosen.
                            if (stream.a() > trackBitrate && stream.c().a().equalsIgnoreCase("m4a")) {
                                trackBitrate = stream.a();
                                trackUrl = stream.b();
                            }
                        }
                        // A trackBitrate of 0 means no m4a stream passed the check, so uri[0]
                        // stays empty and the method returns null.
                        if (trackBitrate > 0 && trackUrl != null && !trackUrl.isEmpty()) {
                            uri[0] = trackUrl;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            // join blocks the calling thread until the whole network lookup ends, so calling this
            // from the UI thread blocks it for that long.
            thread.join();
            if (uri[0].isEmpty()) {
                return null;
            }
            return uri[0];
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
