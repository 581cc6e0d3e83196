/*
 * Edits one server entry received in the intent under kItemInfo and reports the outcome through
 * the activity result. Confirm writes the form into the same item and returns RESULT_OK with it;
 * Cancel returns RESULT_CANCELED, asking first only if the form was changed; Delete, after a
 * confirmation, returns result code 1 with the item. MainActivity reads these codes to insert,
 * update or delete the row.
 */
package com.velrotec.androidvms.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.common.VMSItem;

public class MainEditActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Intent extra key shared with MainActivity, which uses the same literal when it starts this
     * screen and when it reads the result.
     */
    public static final String kItemInfo = "kItemInfo";
    /**
     * Fields the form does not show, such as _id and the saved view settings, ride along unchanged
     * and are written back by the caller's update.
     */
    public VMSItem mItem;

    EditText mEditTitle;
    EditText mEditAddress;
    EditText mEditPort;
    EditText mEditUserID;
    EditText mEditUserPW;
    CheckBox mCheckboxLiveFullFrame;
    CheckBox mCheckboxKeepScreenOn;
    Button mButtonConfirm;
    Button mButtonCancel;
    Button mButtonDelete;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_main_edit);

        mItem = getIntent().getParcelableExtra(kItemInfo);

        mEditTitle = findViewById(R.id.editTitle);
        mEditTitle.setText(mItem.title);

        mEditAddress = findViewById(R.id.editAddress);
        mEditAddress.setText(mItem.address);

        mEditPort = findViewById(R.id.editPort);
        mEditPort.setText(String.valueOf(mItem.port));

        mEditUserID = findViewById(R.id.editUserID);
        mEditUserID.setText(mItem.userID);

        mEditUserPW = findViewById(R.id.editUserPW);
        mEditUserPW.setText(mItem.userPW);

        mCheckboxLiveFullFrame = findViewById(R.id.checkboxLiveFullFrame);
        // The checkbox shows the opposite of liveIFrameOnly: an item with liveIFrameOnly true
        // starts unchecked.
        mCheckboxLiveFullFrame.setChecked(!mItem.liveIFrameOnly);

        mCheckboxKeepScreenOn = findViewById(R.id.checkboxKeepScreenOn);
        mCheckboxKeepScreenOn.setChecked(mItem.keepScreenOn);

        mButtonConfirm = findViewById(R.id.btnEditConfirm);
        mButtonConfirm.setOnClickListener(this);

        mButtonCancel = findViewById(R.id.btnEditCancel);
        mButtonCancel.setOnClickListener(this);

        mButtonDelete = findViewById(R.id.btnEditDelete);
        // With _id 0 the Delete button is hidden and never gets a listener, so handleDelete cannot
        // run for such an item.
        if (mItem._id == 0) {
            mButtonDelete.setVisibility(View.GONE);
        } else {
            mButtonDelete.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View inView)
    {
        // Views are matched by identity against the stored buttons.
        if (inView == mButtonConfirm) {
            handleConfirm();
        } else if (inView == mButtonCancel) {
            handleCancel();
        } else if (inView == mButtonDelete) {
            handleDelete();
        }
    }

    private void handleConfirm()
    {
        // An empty port or one that is not a number keeps the screen open with the item unchanged.
        int port;
        try {
            port = Integer.parseInt(mEditPort.getText().toString());
        } catch (NumberFormatException e) {
            mEditPort.setError("Port must be a number");
            return;
        }
        // The fields are written only after the port parses, so a rejected port leaves mItem as it
        // was received.
        mItem.title = mEditTitle.getText().toString();
        mItem.address = mEditAddress.getText().toString();
        mItem.port = port;
        mItem.userID = mEditUserID.getText().toString();
        mItem.userPW = mEditUserPW.getText().toString();
        mItem.liveIFrameOnly = !mCheckboxLiveFullFrame.isChecked();
        mItem.keepScreenOn = mCheckboxKeepScreenOn.isChecked();

        Intent result = new Intent();
        result.putExtra(kItemInfo, mItem);
        // RESULT_OK tells MainActivity to insert for an Add request or to update for an Edit
        // request.
        setResult(RESULT_OK, result);
        finish();
    }

    private void handleCancel()
    {
        boolean shouldConfirm = true;

        // Asks for confirmation only if some field differs from the item as received. The port is
        // compared as text, so an empty or non-numeric port counts as a change.
        if (mItem.title.equals(mEditTitle.getText().toString())
            && mItem.address.equals(mEditAddress.getText().toString())
            && String.valueOf(mItem.port).equals(mEditPort.getText().toString())
            && mItem.userID.equals(mEditUserID.getText().toString())
            && mItem.userPW.equals(mEditUserPW.getText().toString())
            && mItem.liveIFrameOnly == !mCheckboxLiveFullFrame.isChecked()
            && mItem.keepScreenOn == mCheckboxKeepScreenOn.isChecked())
        {
            shouldConfirm = false;
        }

        // Yes ends the screen with RESULT_CANCELED; No only closes the dialog, since the shared
        // listener acts on the positive button alone.
        if (shouldConfirm) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        setResult(RESULT_CANCELED, null);
                        finish();
                    }
                }
            };

            new AlertDialog.Builder(this)
                 .setMessage("Are you sure?")
                 .setPositiveButton("Yes", listener)
                 .setNegativeButton("No", listener)
                 .show();
        } else {
            // Nothing was changed, so the screen closes at once and the caller does nothing for
            // the canceled result.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    private void handleDelete()
    {
        // Delete always asks first, and only Yes returns a result.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent result = new Intent();
                    result.putExtra(kItemInfo, mItem);
                    // Code 1 is the value MainActivity treats as delete; the item goes back so the
                    // caller can use its _id.
                    setResult(1, result);
                    finish();
                }
            }
        };

        new AlertDialog.Builder(this)
             .setMessage("Are you sure?")
             .setPositiveButton("Yes", listener)
             .setNegativeButton("No", listener)
             .show();
    }
}
