/*
 * Shows the stored servers as a list and routes each entry to a live view, a playback view or an
 * edit form. The list is a RecyclerView whose adapter hands view creation and binding to a
 * CursorAdapter over DatabaseManager.fetch(); that cursor and the open database live from onCreate
 * to onDestroy. Add and Edit go through MainEditActivity, and onActivityResult writes the returned
 * item back to the table and rebuilds the adapter. Live and Play taps run on a single background
 * thread, which loads the full row, checks or fetches the server settings and then starts the
 * video screen from the UI thread.
 */
package com.velrotec.androidvms.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.LiveVideoActivity;
import com.velrotec.androidvms.MTVideoItem;
import com.velrotec.androidvms.PlayVideoActivity;
import com.velrotec.androidvms.R;
import com.velrotec.androidvms.RemoteConnectionManager;
import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.DatabaseManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
{
    static {
        // Runs once when the class is first loaded, so the native library is in place before any
        // code of this activity runs.
        System.loadLibrary("native-lib");
    }

    /**
     * Request codes that onActivityResult uses to tell which screen returned and how to apply its
     * item.
     */
    static final int kRequestCodeAdd  = 1;
    static final int kRequestCodeEdit = 2;
    static final int kRequestLiveVideo = 8;
    static final int kRequestPlayVideo = 9;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private Dialog mEditDialog;
    private DatabaseManager mDbManager;
    private RecyclerViewAdapter mAdapter;
    private Menu mMenu;
    /** Connects for the Live and Play buttons off the UI thread, one tap after another. */
    private final ExecutorService mConnectExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle("VMS Client");

        {
            // The item is created only to call initFFmpeg once at startup; the enclosing block
            // keeps it out of scope afterwards.
            MTVideoItem item = new MTVideoItem(MainActivity.this);
            item.initFFmpeg();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mDbManager = new DatabaseManager(this);
        // The database stays open for the activity's whole lifetime; onDestroy closes it after the
        // adapter's cursor.
        mDbManager.open();

        // This cursor belongs to the adapter and is closed either on a refresh in onActivityResult
        // or in onDestroy.
        Cursor cursor = mDbManager.fetch();
        mAdapter = new RecyclerViewAdapter(this, cursor);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new Live or Play taps from being queued but lets a task already submitted
        // run to its end.
        mConnectExecutor.shutdown();
        // The cursor is closed before the database so no cursor is left open on a closed
        // connection.
        mAdapter.mCursorAdapter.getCursor().close();
        mDbManager.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        getMenuInflater().inflate(R.menu.main_menu, inMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            // Starts the Add form with a prefilled item; nothing is stored until the form returns
            // RESULT_OK under kRequestCodeAdd.
            VMSItem vmsItem = new VMSItem("VMS Server", "0.0.0.0",
                                          3300, "admin", "", 0, true,
                                          2, 2, 0L, 0, 0, 1F, "", -1, -1, false);

            Intent intent = new Intent(this, MainEditActivity.class);
            intent.putExtra("kItemInfo", vmsItem);
            startActivityForResult(intent, kRequestCodeAdd);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inIntent)
    {
        super.onActivityResult(inRequestCode, inResultCode, inIntent);

        // Only Add, Edit and Delete rebuild the list; the video-screen branches update the row
        // without setting this, so the list keeps its current cursor.
        boolean shouldRefresh = false;
        if (inRequestCode == kRequestCodeAdd) {
            if (inResultCode == RESULT_OK) {
                // insert stores only the connection fields of the returned item.
                VMSItem item = inIntent.getParcelableExtra("kItemInfo");
                mDbManager.insert(item);
                shouldRefresh = true;
            }
        } else if (inRequestCode == kRequestCodeEdit) {
            if (inResultCode == RESULT_OK) {
                VMSItem item = inIntent.getParcelableExtra("kItemInfo");
                mDbManager.update(item);
                shouldRefresh = true;
            } else if (inResultCode == RESULT_CANCELED) {
                ;//do nothing
            } else if (inResultCode == 1) {
                VMSItem item = inIntent.getParcelableExtra("kItemInfo");
                mDbManager.delete(item);
                shouldRefresh = true;
            }
        } else if (inRequestCode == kRequestLiveVideo) {
            // The video screens return the item under the key VMSItem, the same key used to start
            // them, and it is stored whatever the result code.
            VMSItem item = inIntent.getParcelableExtra("VMSItem");
            mDbManager.update(item);
        } else if (inRequestCode == kRequestPlayVideo) {
            VMSItem item = inIntent.getParcelableExtra("VMSItem");
            mDbManager.update(item);
        }

        if (shouldRefresh) {
            // The new cursor is fetched before the old one is closed, and a whole new adapter
            // replaces the old one, since the CursorAdapter is built with flags 0 and never
            // watches the table.
            Cursor cursor = mDbManager.fetch();
            mAdapter.mCursorAdapter.getCursor().close();
            mAdapter = new RecyclerViewAdapter(this, cursor);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * A bare holder; all view lookups and binding happen in the CursorAdapter's bindView on each
     * bind.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder
    {
        public RecyclerViewHolder(View inView) {
            super(inView);
        }
    }
 
    /**
     * Bridges RecyclerView to a CursorAdapter: the count, the row layout and the binding all come
     * from the wrapped adapter and its cursor.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
    {
        Context mContext;
        CursorAdapter mCursorAdapter;

        public RecyclerViewAdapter(Context inContext, final Cursor inCursor) {
            mContext = inContext;
            mCursorAdapter = new CursorAdapter(mContext, inCursor, 0) {
                @Override
                public View newView(Context inContext, Cursor inCursor, ViewGroup inParent) {
                    LayoutInflater inflater = LayoutInflater.from(inParent.getContext());
                    View v = inflater.inflate(R.layout.recycler_vms_item, inParent, false);
                    return v;
                }

                @Override
                public void bindView(View inView, Context inContext, final Cursor inCursor) {
                    final TextView vmsTitle = (TextView) inView.findViewById(R.id.vmsTitle);
                    final TextView vmsInfo = (TextView) inView.findViewById(R.id.vmsInfo);

                    vmsTitle.setText(inCursor.getString(inCursor.getColumnIndex("title")));
                    vmsInfo.setText(new StringBuilder()
                        .append(inCursor.getString(inCursor.getColumnIndex("address")))
                        .append("(")
                        .append(inCursor.getInt(inCursor.getColumnIndex("port")))
                        .append(")").toString());

                    // Captured by the listeners so that a tap acts on the row id, not on the
                    // cursor position, which moves as other rows bind.
                    final int _id = inCursor.getInt(inCursor.getColumnIndex("_id"));

                    Button buttonLive = (Button) inView.findViewById(R.id.itemButtonLive);
                    Button buttonPlay = (Button) inView.findViewById(R.id.itemButtonPlay);
                    ImageButton buttonEdit = (ImageButton) inView.findViewById(R.id.itemButtonEdit);
                    // Live and Play go to the single-thread executor because loadSettings can
                    // block on the network; taps queue and run one after another.
                    buttonLive.setOnClickListener(new View.OnClickListener() { public void onClick(View inView) { mConnectExecutor.execute(() -> openLive(_id)); } });
                    buttonPlay.setOnClickListener(new View.OnClickListener() { public void onClick(View inView) { mConnectExecutor.execute(() -> openPlay(_id)); } });
                    // Edit runs on the UI thread, since it only reads one row locally.
                    buttonEdit.setOnClickListener(new View.OnClickListener() { public void onClick(View inView) { openEdit(_id); } });
                }
            };
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup inParent, int inType) {
            // newView ignores the cursor argument and only inflates the row layout.
            View v = mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), inParent);
            return new RecyclerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder inHolder, int inPosition) {
            // bindView reads the cursor's current row, so it is moved first: position 2 binds the
            // third row of the fetch result.
            mCursorAdapter.getCursor().moveToPosition(inPosition);
            mCursorAdapter.bindView(inHolder.itemView, mContext, mCursorAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            // Equals the number of rows fetched; it changes only when a new adapter is built.
            return mCursorAdapter.getCount();
        }
    }

    /**
     * Reloads the full row, including credentials that the list query omits. The screen starts
     * only if the server settings could be loaded. It runs on mConnectExecutor, so the start and
     * the toast go to the UI thread.
     */
    private void openLive(int inId)
    {
        VMSItem item = mDbManager.getInfo(inId);
        if (loadSettings(item)) {
            Intent intent = new Intent(MainActivity.this, LiveVideoActivity.class);
            intent.putExtra("VMSItem", item);
            runOnUiThread(() -> startActivityForResult(intent, kRequestLiveVideo));
        } else {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Connection Failed", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Same path as openLive, but starts the playback screen under kRequestPlayVideo; it also runs
     * on mConnectExecutor.
     */
    private void openPlay(int inId)
    {
        VMSItem item = mDbManager.getInfo(inId);
        if (loadSettings(item)) {
            // The intent is built on the worker thread and only handed to the UI thread for the
            // start.
            Intent intent = new Intent(MainActivity.this, PlayVideoActivity.class);
            intent.putExtra("VMSItem", item);
            runOnUiThread(() -> startActivityForResult(intent, kRequestPlayVideo));
        } else {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Connection Failed", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Called on the UI thread; the full row, credentials included, prefills the form.
     */
    private void openEdit(int inId)
    {
        VMSItem item = mDbManager.getInfo(inId);
        Intent intent = new Intent(MainActivity.this, MainEditActivity.class);
        intent.putExtra("kItemInfo", item);
        startActivityForResult(intent, kRequestCodeEdit);
    }

    /**
     * Returns true at once if VMSSettings already accepts this address and port. Otherwise it
     * resolves the host, connects, authenticates and receives the setup on a worker thread. The
     * calling thread, never the UI thread, waits in join() until that work ends. A one-element
     * array carries the result out, because the anonymous Runnable can only capture effectively
     * final locals.
     */
    private boolean loadSettings(VMSItem inVMS)
    {
        // A match in VMSSettings skips the whole network round trip.
        if (VMSSettings.getInstance().isAddressAvailable(inVMS.address, inVMS.port)) {
            return true;
        }

        // Written by the worker and read here only after join(), which makes the worker's write
        // visible to this thread.
        final boolean[] bResult = new boolean[] { false };

        // Resolve the host, connect and fetch the setup on a worker thread, waiting for it to finish
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                String addressStr = inVMS.address;

                // Tries to resolve the name up to 10 times, 100 ms apart, so about one second of
                // waiting at most; if every try fails or the sleep is interrupted, addressStr
                // keeps the address as typed.
                for (int i = 0; i < 10; ++i) {
                    try {
                        InetAddress inetAddress = InetAddress.getByName(inVMS.address);
                        addressStr = inetAddress.getHostAddress();
                        break;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }
                }

                // Each step runs only if the one before it succeeded, connect, then
                // checkAuthentication, then receiveSetupFile, so bOk ends false at the first
                // failure.
                RemoteConnectionManager rcl = new RemoteConnectionManager(addressStr, inVMS.port);
                boolean bOk = rcl.connect();

                if (bOk) {
                    bOk = rcl.checkAuthentication(inVMS.userID, inVMS.userPW);
                }

                if (bOk) {
                    bOk = rcl.receiveSetupFile(getApplicationContext());
                }

                // Disconnect runs whether or not the steps succeeded.
                rcl.disconnect();

                // The shared settings change only when the setup lists at least one device, and
                // only then is the result true: a setup with no devices leaves these fields as
                // they were and counts as a failure.
                if (bOk && VMSSettings.getInstance()._devices.size() > 0) {
                    VMSSettings.getInstance().title = inVMS.title;
                    VMSSettings.getInstance().addressNominal = inVMS.address;
                    VMSSettings.getInstance().addressIP = addressStr;
                    VMSSettings.getInstance().port = inVMS.port;
                    VMSSettings.getInstance().resetTimestamp();
                }

                bResult[0] = bOk && VMSSettings.getInstance()._devices.size() > 0;
            }
        });
        t.start();

        try {
            // If this wait is interrupted it ends early and the method goes on to return
            // bResult[0], which is false unless the worker had already set it.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bResult[0];
    }
}
