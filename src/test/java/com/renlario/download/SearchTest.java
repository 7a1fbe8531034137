package com.renlario.download;

import android.app.NotificationManager;

import com.renlario.mzy.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppHarness {

    @Test
    public void startShowsSearchScreen() throws Exception {
        MainActivity activity = start();
        assertEquals(0, adapter(activity).getItemCount());
        assertEquals(3, ((NotificationManager) app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertTrue(server.requests().toString().contains("POST http://api.example.com/info"));
        CardAdapter cards = search(activity, "tarkan");
        assertEquals("Tarkan - Kuzu Kuzu", cards.getItemAt(0).title);
    }
}
