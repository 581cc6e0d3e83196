/*
 * Drives the add, edit, cancel and delete flows from the main list through MainEditActivity.
 * AppDriver starts the app with stored servers, opens the started edit screen and passes the edit
 * screen's result back to the main screen. The tests check the new-server defaults, that an empty
 * port is refused, that an "Are you sure?" prompt appears on cancel only after a change and on
 * delete, and the list rows afterwards. The last test stores a VMSItem with every field set, and
 * reads it back through DatabaseManager.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.AppDriver;
import com.velrotec.androidvms.R;
import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.lib.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    @After
    public void close() {
        AppDriver.closeAll();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String rowText(MainActivity main, int row, int id) {
        return ((TextView) AppDriver.row(main, row).findViewById(id)).getText().toString();
    }

    private static int rowCount(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /**
     * Checks that the newest dialog is the confirmation prompt, then presses the button. Idling
     * the main looper runs the tasks the click posted, so that finishing and the result happen
     * before the caller asserts.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addStoresANewServer() {
        MainActivity main = AppDriver.startApp();
        shadowOf(main).clickMenuItem(R.id.action_add);
        MainEditActivity edit = AppDriver.openStarted(main, MainEditActivity.class);

        // These are the defaults for a new server. The delete button is hidden because there is no
        // stored row to delete yet.
        assertEquals("VMS Server", text(edit, R.id.editTitle));
        assertEquals("0.0.0.0", text(edit, R.id.editAddress));
        assertEquals("3300", text(edit, R.id.editPort));
        assertEquals("admin", text(edit, R.id.editUserID));
        assertEquals(View.GONE, edit.findViewById(R.id.btnEditDelete).getVisibility());

        type(edit, R.id.editTitle, "Warehouse");
        type(edit, R.id.editAddress, "10.0.0.5");
        // An empty port is not taken: the screen stays.
        type(edit, R.id.editPort, "");
        edit.findViewById(R.id.btnEditConfirm).performClick();
        // The screen is still open, so the confirm with an empty port was refused.
        assertFalse(edit.isFinishing());
        type(edit, R.id.editPort, "4400");
        edit.findViewById(R.id.btnEditConfirm).performClick();
        // With a port filled in, the same confirm closes the screen.
        assertTrue(edit.isFinishing());
        AppDriver.returnResult(main, edit);

        // The list now holds exactly the new server.
        assertEquals(1, rowCount(main));
        assertEquals("Warehouse", rowText(main, 0, R.id.vmsTitle));
        assertEquals("10.0.0.5(4400)", rowText(main, 0, R.id.vmsInfo));
    }

    @Test
    public void editUpdatesTheStoredServer() {
        // This server is stored with the password "secret", which the edit screen must show.
        MainActivity main = AppDriver.startApp(AppDriver.server("Office", 3300, "admin", "secret"));
        AppDriver.row(main, 0).findViewById(R.id.itemButtonEdit).performClick();
        MainEditActivity edit = AppDriver.openStarted(main, MainEditActivity.class);

        assertEquals("Office", text(edit, R.id.editTitle));
        assertEquals("secret", text(edit, R.id.editUserPW));
        assertFalse(((CheckBox) edit.findViewById(R.id.checkboxLiveFullFrame)).isChecked());

        type(edit, R.id.editTitle, "Office 2");
        type(edit, R.id.editPort, "3301");
        type(edit, R.id.editUserID, "guest");
        type(edit, R.id.editUserPW, "guest");
        ((CheckBox) edit.findViewById(R.id.checkboxLiveFullFrame)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.checkboxKeepScreenOn)).setChecked(true);
        edit.findViewById(R.id.btnEditConfirm).performClick();
        AppDriver.returnResult(main, edit);

        assertEquals("Office 2", rowText(main, 0, R.id.vmsTitle));
        // The address was not typed, so it keeps its stored value; only the port changed.
        assertEquals("127.0.0.1(3301)", rowText(main, 0, R.id.vmsInfo));

        // Reopening the edit screen shows the saved user, password and both check boxes, so they
        // were stored and not only shown in the row.
        AppDriver.row(main, 0).findViewById(R.id.itemButtonEdit).performClick();
        MainEditActivity again = AppDriver.openStarted(main, MainEditActivity.class);
        assertEquals("guest", text(again, R.id.editUserID));
        assertEquals("guest", text(again, R.id.editUserPW));
        assertTrue(((CheckBox) again.findViewById(R.id.checkboxLiveFullFrame)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkboxKeepScreenOn)).isChecked());
    }

    @Test
    public void cancelAsksOnlyWhenSomethingChanged() {
        MainActivity main = AppDriver.startApp(AppDriver.server("Office", 3300, "admin", ""));
        AppDriver.row(main, 0).findViewById(R.id.itemButtonEdit).performClick();
        MainEditActivity edit = AppDriver.openStarted(main, MainEditActivity.class);
        // With nothing changed, cancel closes at once with RESULT_CANCELED, and no prompt appears.
        edit.findViewById(R.id.btnEditCancel).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        edit = AppDriver.openStarted(main, MainEditActivity.class);
        type(edit, R.id.editTitle, "Changed");
        edit.findViewById(R.id.btnEditCancel).performClick();
        // The negative answer keeps the screen open with its edits.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());
        // An emptied port is a change too.
        type(edit, R.id.editTitle, "Office");
        type(edit, R.id.editPort, "");
        edit.findViewById(R.id.btnEditCancel).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.btnEditCancel).performClick();
        // The positive answer discards the edits and closes the screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        AppDriver.returnResult(main, edit);
        // The row still shows the stored title, so the typed "Changed" was not saved.
        assertEquals("Office", rowText(main, 0, R.id.vmsTitle));
    }

    @Test
    public void deleteRemovesTheServer() {
        // Two servers are stored; the first one is deleted, so the test can check that the other
        // row stays.
        MainActivity main = AppDriver.startApp(AppDriver.server("Old", 3300, "admin", ""),
                AppDriver.server("Kept", 3300, "admin", ""));
        AppDriver.row(main, 0).findViewById(R.id.itemButtonEdit).performClick();
        MainEditActivity edit = AppDriver.openStarted(main, MainEditActivity.class);
        edit.findViewById(R.id.btnEditDelete).performClick();
        // Delete asks the same "Are you sure?" question before it acts.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.returnResult(main, edit);

        assertEquals(1, rowCount(main));
        assertEquals("Kept", rowText(main, 0, R.id.vmsTitle));
        assertNull(AppDriver.storedRow(1));
    }

    @Test
    public void everyStoredFieldComesBack() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        // insert returns the new row id as a long; the update then targets that id.
        int id = (int) db.insert(AppDriver.server("T", 1, "u", "p"));
        // Every field gets a value that differs from the row inserted above, so a column that is
        // not written or not read back fails its assertion below.
        VMSItem item = new VMSItem("Title", "host", 1234, "user", "pw", id, false,
                3, 4, 1700000000123L, 20260305, 43210, 2.5F, "0,2", 2, 1, true);
        // The update must change exactly one row.
        assertEquals(1, db.update(item));

        VMSItem back = db.getInfo(id);
        assertEquals(id, back._id);
        assertEquals("Title", back.title);
        assertEquals("host", back.address);
        assertEquals(1234, back.port);
        assertEquals("user", back.userID);
        assertEquals("pw", back.userPW);
        assertFalse(back.liveIFrameOnly);
        assertEquals(3, back.liveColumnCount);
        assertEquals(4, back.playColumnCount);
        assertEquals(1700000000123L, back.playTimestampLast);
        assertEquals(20260305, back.playTimestampYYYYMMDD);
        assertEquals(43210, back.playTimestampSeconds);
        // A delta of 0 makes this an exact float comparison.
        assertEquals(2.5F, back.playTimebeltZoomScale, 0F);
        assertEquals("0,2", back.playChannels);
        assertEquals(2, back.liveGroupId);
        assertEquals(1, back.playGroupId);
        assertTrue(back.keepScreenOn);
        db.close();
    }
}
