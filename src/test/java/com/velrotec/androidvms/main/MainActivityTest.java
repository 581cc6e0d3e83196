/*
 * Checks that the main screen, started with the package's launch intent, shows the "VMS Client"
 * title and a list row for a server stored in the database beforehand. The row must show its
 * title, its address with the port in parentheses, and the Live, Play and edit buttons.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.lib.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsStoredServersWithTheirButtons() {
        // The server is stored before the activity is built, so the list is filled from it.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        db.insert(new VMSItem("Office", "vms.example", 3300, "admin", "1234", 0, true,
                2, 2, 0L, 0, 0, 1F, "", 0, 0, false));
        db.close();

        // Started as the launcher starts it: the package's launch intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrotec.androidvms");
        // setup() takes the activity through create, start and resume, so its views exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("VMS Client", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // RecyclerView adds its row views only after a measure and a layout pass; without them,
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Office", ((TextView) row.findViewById(R.id.vmsTitle)).getText().toString());
        assertEquals("vms.example(3300)", ((TextView) row.findViewById(R.id.vmsInfo)).getText().toString());
        assertEquals("Live", ((Button) row.findViewById(R.id.itemButtonLive)).getText().toString());
        assertEquals("Play", ((Button) row.findViewById(R.id.itemButtonPlay)).getText().toString());
        assertNotNull(row.findViewById(R.id.itemButtonEdit));
    }
}
