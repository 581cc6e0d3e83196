package com.velrotec.androidvms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the presets of the device in the PTZ session (1 to its preset count); a tap hands the
 * preset number to the listener and closes the dialog.
 */
public class PTZPresetPickerDialog extends Dialog {

    public interface OnPTZPresetPickerListener {
        void onPTZPresetPicketPicked(int presetId);
    }

    private final OnPTZPresetPickerListener mListener;
    private final PTZComm mPTZComm;

    PTZPresetPickerDialog(Context context, OnPTZPresetPickerListener listener, PTZComm ptzComm) {
        super(context);
        mListener = listener;
        mPTZComm = ptzComm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Preset");
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= mPTZComm.presetCount; i++) {
            names.add("Preset " + i);
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            mListener.onPTZPresetPicketPicked(position + 1);
            dismiss();
        });
        setContentView(list);
    }
}
