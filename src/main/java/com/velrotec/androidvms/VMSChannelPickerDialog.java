/*
 * Shows a dialog in which the user either ticks channels or picks one device group, reports the
 * choice through OnChannelPickerListener and then dismisses itself. A null channel list opens live
 * mode, which lists only groups plus an "All Channels" row after them and hides the mode toggle.
 * Otherwise the dialog starts in group mode when a group ID other than -1 is given and in channel
 * mode if not, and the toggle switches between the two when groups exist. Ticks live in a
 * 128-entry boolean array shared with the adapter, group taps are caught by an item touch
 * listener, and the confirm button sends only the ticked entries.
 */
package com.velrotec.androidvms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.common.VMSSettings;

import java.util.ArrayList;
import java.util.List;

public class VMSChannelPickerDialog extends Dialog {
    
    /**
     * The channel callback gets the ticked array indices in ascending order, possibly none; the
     * group callback gets a row index, or -1 for the row after the groups.
     */
    public interface OnChannelPickerListener {
        void onChannelPickerChannelsPicked(List<Integer> setupChIdList);
        void onChannelPickerGroupPicked(int groupIndex);
    }
    
    private Context mContext;
    private OnChannelPickerListener mListener;
    
    private RecyclerViewAdapter mAdapter;
    
    boolean mIsGrouped = false;
    /**
     * -1 means no group, which highlights the "All Channels" row.
     */
    int mGroupId = -1;
    boolean mIsLive = false;
    private TextView mTitleTextView;
    private ImageButton mModeButton;
    private Button mConfirmButton;
    
    private float _touchDownX = 0, _touchDownY = 0;
    
    /**
     * Every entry of the constructor's channel list must lie in 0..127, or the array write throws.
     */
    private final int kSetupChIdCount = 128;
    private boolean[] mIsSetupChIdSelectedList = new boolean[kSetupChIdCount]; // indexed by setupChID
    
    VMSChannelPickerDialog(@NonNull Context context,
                           OnChannelPickerListener listener,
                           @Nullable List<Integer> selectedChIDList,
                           int selectedGroupID)
    {
        super(context);
        
        mContext = context;
        mListener = listener;
        
        // A null list forces live, grouped mode, whatever group ID is passed.
        if (selectedChIDList == null) {
            // LIVE channel list / select group
            mIsLive = true;
            mGroupId = selectedGroupID;
            mIsGrouped = true;
        }
        else {
            for (int i = 0; i < kSetupChIdCount; ++i) {
                mIsSetupChIdSelectedList[i] = false;
            }
            for (int i = 0; i < selectedChIDList.size(); ++i) {
                int setupChID = selectedChIDList.get(i);
                mIsSetupChIdSelectedList[setupChID] = true;
            }
            
            mGroupId = selectedGroupID;
            // Group mode is chosen only when a real group ID is given.
            mIsGrouped = mGroupId != -1;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vms_channel_picker);
        
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.channel_recycler);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView recyclerView, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are stored so the release can be compared in the same
                    // space.
                    _touchDownX = event.getRawX();
                    _touchDownY = event.getRawY();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Both axes must move less than 3 px to count as a tap; for example, down at
                    // (100,200) and up at (102,201) is a tap, while up at (104,200) is not.
                    boolean isClick = (Math.abs(event.getRawX() - _touchDownX) < 3) && (Math.abs(event.getRawY() - _touchDownY) < 3);
                    
                    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (child != null && isClick) {
                        int index = recyclerView.getChildAdapterPosition(child);
                        // Only group mode reacts here; in channel mode taps are left to the row
                        // checkboxes.
                        if (mIsGrouped) {
                            // With 3 groups, tapping row 3 ("All Channels" in live mode) reports
                            // -1.
                            if (index >= VMSSettings.getInstance()._groups.size())
                                index = -1;
                            
                            mListener.onChannelPickerGroupPicked(index);
                            
                            dismiss();
                        }
                    }
                }
                
                // Returning false keeps the events flowing to the rows, so checkboxes still
                // toggle.
                return false;
            }
            
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) { }
            
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        });
        
        mAdapter = new RecyclerViewAdapter(mContext);
        recyclerView.setAdapter(mAdapter);
        
        mTitleTextView = findViewById(R.id.channelPickerTitleLabel);
        mModeButton = findViewById(R.id.channelPickerModeButton);
        // Hidden when there are no groups or in live mode; INVISIBLE keeps its space in the
        // layout.
        if (VMSSettings.getInstance()._groups.size() == 0 || mIsLive) {
            mModeButton.setVisibility(View.INVISIBLE);
        }
        mModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm button is enabled only in channel mode, and the full refresh
                // rebuilds rows because row count, layout and binding all depend on mIsGrouped.
                if (mIsGrouped) {
                    mIsGrouped = false;
                    mTitleTextView.setText(R.string.channel_list);
                    mConfirmButton.setEnabled(true);
                }
                else {
                    mIsGrouped = true;
                    mTitleTextView.setText(R.string.group_list);
                    mConfirmButton.setEnabled(false);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mConfirmButton = findViewById(R.id.button_channel_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Array indices are collected in ascending order, and the list is sent even when
                // it is empty.
                List<Integer> setupChIdList = new ArrayList<>();
                for (int i = 0; i < kSetupChIdCount; ++i) {
                    if (mIsSetupChIdSelectedList[i])
                        setupChIdList.add(i);
                }
                mListener.onChannelPickerChannelsPicked(setupChIdList);
                
                dismiss();
            }
        });
        Button cancelButton = findViewById(R.id.button_channel_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        
        // Sets the title and disables confirm for the group and live starts; channel mode keeps
        // the layout's defaults.
        if (mIsGrouped || mIsLive) {
            mTitleTextView.setText(R.string.group_list);
            mConfirmButton.setEnabled(false);
        }
    }
    
    // ====================================================================
    //
    // RecyclerViewAdapter
    //
    // ====================================================================
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        private List<VMSSettings.IPDevice> mDevItems;
        private List<VMSSettings.DeviceGroup> mGroupItems;
        Context mContext;
        
        RecyclerViewAdapter(Context context) {
            mContext = context;
            // Holds the VMSSettings lists themselves, so changes to them show on the next bind.
            mDevItems = VMSSettings.getInstance()._devices;
            mGroupItems = VMSSettings.getInstance()._groups;
        }
        
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout follows the current mode rather than viewType, which matches because
            // getItemViewType also comes from mIsGrouped.
            if (mIsGrouped) {
                View view_hold = LayoutInflater.from(mContext)
                        .inflate(R.layout.recycler_group_item, parent, false);
                return new RecyclerGroupViewHolder(view_hold);
            }
            else {
                View view_hold = LayoutInflater.from(mContext)
                        .inflate(R.layout.recycler_channel_item, parent, false);
                return new RecyclerChannelViewHolder(view_hold);
            }
        }
        
        @Override
        public int getItemViewType(int position) {
            if (mIsGrouped) {
                // A distinct type per mode stops RecyclerView from reusing a holder of the other
                // class after the toggle.
                return 1;
            }
            return 0;
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (mIsGrouped) {
                RecyclerGroupViewHolder genericHolder = (RecyclerGroupViewHolder)holder;
                
                // Positions past the group list occur only in live mode, where the count has one
                // extra row.
                if (position < mGroupItems.size()) {
                    genericHolder.title.setText(mGroupItems.get(position).title);
                    genericHolder.channels.setText(mGroupItems.get(position).desc());
                    
                    // The background is set in both branches because a recycled row keeps its
                    // previous colour.
                    if (position == mGroupId) {
                        genericHolder.frame.setBackgroundColor(Color.LTGRAY);
                    }
                    else {
                        genericHolder.frame.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                else {
                    genericHolder.title.setText("All Channels");
                    genericHolder.channels.setText("");
                    if (mGroupId == -1)
                        genericHolder.frame.setBackgroundColor(Color.LTGRAY);
                    else
                        genericHolder.frame.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else {
                RecyclerChannelViewHolder genericHolder = (RecyclerChannelViewHolder)holder;
                // Label format is exChId, ")" and then the title, so 5 and "Lobby" give "5)Lobby".
                String title = "" + mDevItems.get(position).exChId ;
                title += ")";
                title += mDevItems.get(position).title;
                
                genericHolder.checkbox.setVisibility(View.VISIBLE);
                genericHolder.checkbox.setText(title);
                // detach the recycled view's old listener so setChecked doesn't write to its former position
                genericHolder.checkbox.setOnCheckedChangeListener(null);
                // The row position is also the array index, so the device count must stay within
                // 128.
                genericHolder.checkbox.setChecked(mIsSetupChIdSelectedList[position]);
                genericHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (compoundButton.getId() == R.id.channelCheckbox) {
                            // Writes to the position captured when this row was bound.
                            mIsSetupChIdSelectedList[position] = b;
                        }
                    }
                });
            }
        }
        
        @Override
        public int getItemCount() {
            if (mIsLive) {
                // Live mode adds one row after the groups for "All Channels"; group mode shows
                // exactly the groups, and channel mode shows one row per device.
                return mGroupItems.size() + 1;
            }
            if (mIsGrouped) {
                return mGroupItems.size();
            }
            return mDevItems.size();
        }
    }
    
    // ====================================================================
    //
    // RecyclerGroupViewHolder
    //
    // ====================================================================
    public class RecyclerGroupViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cached views for one group row: its title, its channel description and the frame whose
         * background marks the selection.
         */
        public TextView title, channels;
        public FrameLayout frame;
        
        RecyclerGroupViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.groupTitle);
            channels = (TextView) itemView.findViewById(R.id.groupChannels);
            frame = (FrameLayout) itemView.findViewById(R.id.groupFrame);
        }
    }
    
    // ====================================================================
    //
    // RecyclerChannelViewHolder
    //
    // ====================================================================
    public class RecyclerChannelViewHolder extends RecyclerView.ViewHolder {
        /**
         * The one checkbox per channel row; it carries both the label and the ticked state.
         */
        public CheckBox checkbox;
        
        RecyclerChannelViewHolder(View itemView) {
            super(itemView);
            checkbox = (CheckBox) itemView.findViewById(R.id.channelCheckbox);
        }
    }
}
