/*
 * Runs the full-screen live view. It loads the saved VMS item's group and column settings, waits
 * for the video view to be created, then starts one native live stream per configured device and
 * draws the overlay icons. Touch-up results from the video view drive the on-screen controls: the
 * channel-group button, and a PTZ button that opens a PTZComm session shared by the pan-tilt view,
 * the zoom view and the preset picker. Back, pause and touch result 8 each end in
 * finishVideoActivity, which closes a connected PTZ session and hands the updated VMS item back to
 * the caller.
 */
package com.velrotec.androidvms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrotec.androidvms.common.VMSSettings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveVideoActivity extends VideoActivity implements LiveVideoViewDelegate, VideoViewDelegate {
    /**
     * Index into the settings' group list, or -1 for all channels. It is saved one-based as
     * liveGroupId, so a stored 0 means all channels.
     */
    private int mGroupId = -1;
    private Button mButtonChannel;
    private ImageButton mButtonPTZ;
    private PTZPanTiltView mPTZPanTiltView;
    private PTZZoomView mPTZZoomView;
    private ImageButton mPTZPresetButton;
    private PTZComm mPTZComm;
    /**
     * Only group picks are acted on here; a pick of individual channels is ignored.
     */
    final VMSChannelPickerDialog.OnChannelPickerListener channelPickerListener = new VMSChannelPickerDialog.OnChannelPickerListener() {
        @Override
        public void onChannelPickerGroupPicked(int groupId) {
            mGroupId = groupId;
            updateChannelButton();
        }

        @Override
        public void onChannelPickerChannelsPicked(List<Integer> ids) {
        }
    };
    /**
     * Restores the immersive UI after the dialog, then sends the chosen preset over the PTZ
     * session that is already open.
     */
    final PTZPresetPickerDialog.OnPTZPresetPickerListener mPTZPresetPickerListener = new PTZPresetPickerDialog.OnPTZPresetPickerListener() {
        @Override
        public void onPTZPresetPicketPicked(int presetId) {
            hideSystemUI();
            mPTZComm.sendPresetGo(presetId);
        }
    };

    /**
     * Acts on the touch classification that the native view returns when the finger lifts. Result
     * 1 hides the channel button and offers PTZ only when a channel is selected and its device
     * supports PTZ. Result 2 restores the channel button, hides every PTZ control and ends any PTZ
     * session. Result 8 leaves the screen, and result 9 opens the layout menu; other values do
     * nothing.
     */
    @Override
    public void onLiveVideoViewTouchUp(int type) {
        if (type == 1) {
            mButtonChannel.setVisibility(View.GONE);
            int selectedSetupChId = mVideoView.getSelectedSetupChId();
            if (selectedSetupChId == -1)
                return;

            // The device list is indexed by the selected setup channel id.
            VMSSettings.IPDevice device = VMSSettings.getInstance()._devices.get(selectedSetupChId);
            if (device.isPTZ)
                mButtonPTZ.setVisibility(View.VISIBLE);
            return;
        }
        if (type == 2) {
            mButtonChannel.setVisibility(View.VISIBLE);
            mButtonPTZ.setVisibility(View.GONE);
            mPTZPanTiltView.setVisibility(View.GONE);
            mPTZZoomView.setVisibility(View.GONE);
            mPTZPresetButton.setVisibility(View.GONE);
            if (mPTZComm != null)
                mPTZComm.finishSession();
            return;
        }
        if (type == 8) {
            finishVideoActivity();
            return;
        }
        if (type == 9)
            openLayoutMenuDialog();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // liveGroupId is stored one-based, and without groups the saved value is ignored. For
        // example, liveGroupId 3 selects _groups index 2, while 0 gives -1.
        if (VMSSettings.getInstance()._groups.size() == 0)
            mGroupId = -1;
        else
            mGroupId = mVMSItem.liveGroupId - 1;

        mVideoView = (VideoView)findViewById(R.id.gl_live_view);
        ((LiveVideoView)mVideoView).setLiveVideoViewDelegate(this);
        mVideoView.setVideoViewDelegate(this);

        if (mVMSItem.keepScreenOn) {
            mVideoView.setKeepScreenOn(true);
        }

        mButtonChannel = (Button)findViewById(R.id.live_button_channel);
        // With groups, the title area gets two lines and the channel button opens the group
        // picker. Without groups, the button is hidden and one title line is used.
        if (VMSSettings.getInstance()._groups.size() > 0) {
            mVideoView.setTitleLineCount(2.0f);
            mButtonChannel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    VMSChannelPickerDialog dialog = new VMSChannelPickerDialog(LiveVideoActivity.this, channelPickerListener, null, mGroupId);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            hideSystemUI();
                        }
                    });
                    dialog.show();
                }
            });
            // Labels the button and applies the restored group straight away; onCreatePart2
            // applies the group again once the view exists.
            updateChannelButton();
        } else {
            mButtonChannel.setVisibility(View.GONE);
            mVideoView.setTitleLineCount(1.0f);
        }

        mButtonPTZ = (ImageButton)findViewById(R.id.button_ptz);
        mButtonPTZ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The PTZComm is made once, on first use, and the same instance is handed to both
                // PTZ views so that they send over the session opened here.
                if (mPTZComm == null) {
                    mPTZComm = new PTZComm();
                    mPTZPanTiltView.mPTZComm = mPTZComm;
                    mPTZZoomView.mPTZComm = mPTZComm;
                }

                int selectedSetupChId = mVideoView.getSelectedSetupChId();
                VMSSettings.IPDevice device = VMSSettings.getInstance()._devices.get(selectedSetupChId);
                // The connection result may arrive off the UI thread, so visibility changes and
                // the toast are posted with runOnUiThread. On success the PTZ button gives way to
                // the pan-tilt, zoom and preset controls; on failure the message is shown and
                // those controls stay hidden.
                mPTZComm.startSession(device, new PTZCommConnectionHandler() {
                    @Override
                    public void handle(final boolean success, final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    mButtonPTZ.setVisibility(View.GONE);
                                    mPTZPanTiltView.setVisibility(View.VISIBLE);
                                    mPTZZoomView.setVisibility(View.VISIBLE);
                                    mPTZPresetButton.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(LiveVideoActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        });
        // The PTZ controls start hidden, and touch result 1 reveals the button for PTZ devices.
        mButtonPTZ.setVisibility(View.GONE);

        mPTZPanTiltView = (PTZPanTiltView)findViewById(R.id.ptz_pantilt);
        // Gives the view the pixel size of 1 sp and of 1 dp.
        mPTZPanTiltView.setPixelInfo(spToPx(1.0f), dpToPx(1.0f));
        mPTZPanTiltView.setVisibility(View.GONE);

        mPTZZoomView = (PTZZoomView)findViewById(R.id.ptz_zoom);
        mPTZZoomView.setPixelInfo(spToPx(1.0f), dpToPx(1.0f));
        mPTZZoomView.setVisibility(View.GONE);

        mPTZPresetButton = (ImageButton)findViewById(R.id.ptz_preset);
        mPTZPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPTZPresetPicker();
            }
        });
        mPTZPresetButton.setVisibility(View.GONE);

        onCreatePart2();
    }

    /**
     * Passes the current PTZComm so the dialog works on the open session. The preset button is
     * only made visible after a successful startSession, so a session exists when this runs.
     */
    private void openPTZPresetPicker() {
        PTZPresetPickerDialog dialog = new PTZPresetPickerDialog(this, mPTZPresetPickerListener, mPTZComm);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                hideSystemUI();

            }
        });
        dialog.show();
    }

    /**
     * Polls every 10 ms on a java.util.Timer thread, starting after 10 ms, until the video view
     * reports isCreated. The first tick that sees it sets the initial column count and cancels the
     * timer so that this setup runs only once. It then registers the overlay icons, starts every
     * live stream and applies the saved group. The timer is also kept in mOnCreatePart2Timer.
     */
    private void onCreatePart2() {
        final Timer onCreatePart2Timer = mOnCreatePart2Timer = new Timer();

        onCreatePart2Timer.schedule(new TimerTask() {
            public void run() {
                if (mVideoView.isCreated) {
                    mVideoView.setInitialColumnCount(mVMSItem.liveColumnCount);
                    onCreatePart2Timer.cancel();

                    registerIcons();
                    startLive();

                    if (mGroupId != -1)
                        mVideoView.changeGroupSetting(VMSSettings.getInstance()._groups.get(mGroupId).setupChIds);
                }
            }
        }, 10, 10);
    }

    private void registerIcons() {
        // The icon size is twice 22 sp, truncated before doubling. For example, if 22 sp is 66.5
        // px, the cast gives 66 and the size 132.
        int iconSize = (int)spToPx(22.0f) * 2;

        registerIcon("AUDIO", R.drawable.audio, iconSize, iconSize);
        registerIcon("AUDIO_ON", R.drawable.audio_on, iconSize, iconSize);
        registerIcon("BACK", R.drawable.back, iconSize, iconSize);
        registerIcon("MENU", R.drawable.menu, iconSize, iconSize);
        registerBitmap("TITLE_BAR", createColorBar(0xA0185AB4));
        registerBitmap("TITLE_TEXT", createTitleBitmap("Live: " + VMSSettings.getInstance().title));

        registerIcon("END", 0, 0, 0);
    }

    /**
     * Starts one native live item per device, in list order. exChId is passed minus one because
     * MTVideoItem shows it plus one in the title, so device exChId 4 is titled "4)…". The last
     * argument staggers the start delays by index: device 0 gets 0 and device 3 gets 150.
     * liveIFrameOnly is passed inverted as doBlockDeblock.
     */
    private void startLive() {
        int count = VMSSettings.getInstance()._devices.size();
        for (int i = 0; i < count; i++) {
            VMSSettings.IPDevice device = VMSSettings.getInstance()._devices.get(i);
            MTVideoItem item = new MTVideoItem(LiveVideoActivity.this);
            item.startLive(VMSSettings.getInstance().addressIP, VMSSettings.getInstance().port,
                    device.setupChId, device.exChId - 1, device.title,
                    VMSSettings.getInstance().setupUserId, !mVMSItem.liveIFrameOnly, i * 50);
        }
    }

    public void onBackPressed() {
        finishVideoActivity();
    }

    /**
     * Pausing ends the screen in the same way as back, so the result is delivered whenever the
     * activity loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finishVideoActivity();
    }

    /**
     * Closes a connected PTZ session and writes the current column count and the one-based group
     * id back into mVMSItem. It then returns the item under the "VMSItem" extra with RESULT_OK and
     * finishes. For example, mGroupId -1 is stored as liveGroupId 0.
     */
    protected void finishVideoActivity() {
        if (mPTZComm != null && mPTZComm.isConnected)
            mPTZComm.finishSession();

        mVMSItem.liveColumnCount = mVideoView.getColumnCount();
        mVMSItem.liveGroupId = mGroupId + 1;

        Intent data = new Intent();
        data.putExtra("VMSItem", mVMSItem);
        setResult(RESULT_OK, data);

        finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Labels the button with the group title, or "All Channels" for -1. It limits the view to that
     * group's setup channel ids, or passes null for all channels, and then resets the scroll.
     */
    private void updateChannelButton() {
        if (mGroupId == -1) {
            mButtonChannel.setText("All Channels");
            mVideoView.changeGroupSetting(null);
        } else {
            String sGroupTitle = VMSSettings.getInstance()._groups.get(mGroupId).title;
            mButtonChannel.setText(sGroupTitle);
            mVideoView.changeGroupSetting(VMSSettings.getInstance()._groups.get(mGroupId).setupChIds);
        }
        mVideoView.resetScroll();
    }

    /**
     * Both parameters are ignored, and the channel button is repositioned on the UI thread. In
     * landscape it sits 60 sp from the left at the top; in portrait it sits 40 sp down at the left
     * edge.
     */
    public void onVideoViewChanged(int event, int param) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mVideoView.mViewWidth > mVideoView.mViewHeight) {
                    int left = (int)spToPx(60.0f);
                    int top = (int)spToPx(0.0f);
                    setMargins(mButtonChannel, left, top, 0, 0);
                } else {
                    int top = (int)spToPx(40.0f);
                    setMargins(mButtonChannel, 0, top, 0, 0);
                }
            }
        });
    }
}
