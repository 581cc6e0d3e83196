/*
 * Plays back recorded video for a set of camera channels on one chosen day. The date and channel
 * buttons open picker dialogs, and their listeners update mCalendar, mGroupId and
 * mSelectedSetupChIds, then rebuild the video items and send the day and channel list to the
 * TimebeltView. Touches on the time belt call native playback to show a frame, start, pause,
 * resume or clear, and ticker reads the native play position to move the belt while playing. The
 * last date, belt position, zoom, columns, channels and group are reused from mVMSItem when under
 * an hour old, and are written back and returned as the activity result on finish.
 */
package com.velrotec.androidvms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velrotec.androidvms.common.VMSSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayVideoActivity extends VideoActivity implements PlayVideoViewDelegate, VideoViewDelegate {
    /**
     * Index into VMSSettings._groups of the picked group, or -1 when channels were picked by hand
     * or no groups exist; mVMSItem stores it shifted up by one.
     */
    int mGroupId = -1;

    private Button mButtonChannel;
    private Button mButtonDate;

    /**
     * The day that is shown and searched; only its year, month and day are read, and the date
     * picker replaces the whole instance.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Device indexes into VMSSettings._devices to show; ids past the end of the device list are
     * ignored by the button label and by prepareChannels.
     */
    private List<Integer> mSelectedSetupChIds = new ArrayList<>();

    private TimebeltView mTimebeltView;

    boolean wasIconsRegistered = true;

    private boolean mIsPlaying = false;
    private boolean mIsPaused = false;
    /**
     * Belt second passed to startPlay; ticker adds the native elapsed seconds to it.
     */
    private long timestampAtPlayStart;
    /**
     * Last whole second reported by the native player, so the belt moves only when that second
     * changes.
     */
    private int elapsedSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);

        mVideoView = (VideoView) findViewById(R.id.gl_video_view);
        mVideoView.setVideoViewDelegate(this);
        mVideoView.setTitleLineCount(2);
        ((PlayVideoView)mVideoView).setPlayVideoViewDelegate(this);
        if (mVMSItem.keepScreenOn) mVideoView.setKeepScreenOn(true);

        // True when the activity was last left less than one hour (3600 s) ago; only then are the
        // stored date, belt position and zoom reused.
        boolean wasRecentlyPlayed = (System.currentTimeMillis() - mVMSItem.playTimestampLast) / 1000 < 3600 * 1;

        // Replaces mCalendar with the picked day, then refreshes the label and, since this is not
        // the initial call, the time belt.
        final VMSDatePickerDialog.OnDatePickerListener datePickerListener = new VMSDatePickerDialog.OnDatePickerListener() {
            @Override
            public void onDatePicked(Calendar calendar) {
                mCalendar = calendar;
                updateDateButton(false);
            }
        };

        // Open the recent time or today
        if (wasRecentlyPlayed) {
            // Decodes the YYYYMMDD integer written by finishVideoActivity; Calendar months are
            // zero-based, so MM 03 and DD 15 give month index 2 and day 15.
            int y = mVMSItem.playTimestampYYYYMMDD / 10000;
            int m = (mVMSItem.playTimestampYYYYMMDD - y * 10000) / 100 - 1;
            int d = mVMSItem.playTimestampYYYYMMDD % 100;
            mCalendar.set(Calendar.YEAR, y);
            mCalendar.set(Calendar.MONTH, m);
            mCalendar.set(Calendar.DAY_OF_MONTH, d);
        }

        // The stored playGroupId is the group index plus one, so a stored 0 yields -1 (manual
        // channels); with no groups defined the stored value is ignored.
        if (VMSSettings.getInstance()._groups.size() == 0)
            mGroupId = -1;
        else
            mGroupId = mVMSItem.playGroupId - 1;

        mButtonDate = (Button)findViewById(R.id.button_date);
        mButtonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before the picker opens; a pick then rebuilds the belt, and for
                // channels the video items, for the new selection.
                stopPlay();

                VMSDatePickerDialog datePicker = new VMSDatePickerDialog(PlayVideoActivity.this,
                        datePickerListener, mCalendar);
                datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Calls hideSystemUI again once the dialog closes, whether or not a date
                        // was picked.
                        hideSystemUI();
                    }
                });
                datePicker.show();
            }
        });

        // The initial call only sets the label, because mTimebeltView is not assigned yet at this
        // point.
        updateDateButton(true);

        mSelectedSetupChIds = mVMSItem.getPlayChannels();
        final VMSChannelPickerDialog.OnChannelPickerListener channelPickerListener = new VMSChannelPickerDialog.OnChannelPickerListener() {
            @Override
            public void onChannelPickerChannelsPicked(List<Integer> selectedChIds) {
                mGroupId = -1; // Manually picked channels.
                mSelectedSetupChIds = selectedChIds;
                updateChannelButton(false);
            }

            @Override
            public void onChannelPickerGroupPicked(int groupIdx) {
                mGroupId = groupIdx;
                // Copies the group's channel ids into a new list rather than keeping the group's
                // own collection.
                List<Integer> groupSetupChIds = new ArrayList<>();
                for (int chId : VMSSettings.getInstance()._groups.get(groupIdx).setupChIds) {
                    groupSetupChIds.add(chId);
                }
                mSelectedSetupChIds = groupSetupChIds;
                updateChannelButton(false);
            }
        };

        mButtonChannel = (Button)findViewById(R.id.play_button_channel);
        mButtonChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlay();

                VMSChannelPickerDialog chPicker = new VMSChannelPickerDialog(PlayVideoActivity.this,
                        channelPickerListener, mSelectedSetupChIds, mGroupId);
                chPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideSystemUI();
                    }
                });
                chPicker.show();
            }
        });

        // The initial call only sets the label; the items and belt are first built in
        // onCreatePart2 once mVideoView reports isCreated.
        updateChannelButton(true);

        mTimebeltView = (TimebeltView)findViewById(R.id.timebelt);
        // Gives the belt the pixel size of 1 sp and 1 dp for its drawing.
        mTimebeltView.setPixelInfo(spToPx(1), dpToPx(1));
        mTimebeltView.setDelegate(new TimebeltView.OnTimebeltDelegate() {
            @Override
            public void onTimebeltTouchDown(long second) {
                // Touching or dragging shows a still frame at that second without starting
                // playback.
                showFrame(second);
            }
            @Override
            public void onTimebeltTouchMove(long second) {
                showFrame(second);
            }
            @Override
            public void onTimebeltTouchMoveToClearVideo() {
                clearVideo();
            }
            @Override
            public void onTimebeltTouchUp(long startSecond, long endSecond) {
                // Releasing the belt plays from the start second to the end second it reports.
                startPlay(startSecond, endSecond);
            }
            @Override
            public void onTimebeltIntendToPause() {
                pausePlay();
            }
            @Override
            public void onTimebeltIntendToResume() {
                resumePlay();
            }
            @Override
            public void onTimebeltReady(long second) {
                showFrame(second);
            }
        });

        if (wasRecentlyPlayed) {
            // Restores the belt center second and zoom saved by finishVideoActivity.
            mTimebeltView.setCalcSecondAtCenter(mVMSItem.playTimestampSeconds);
            mTimebeltView.setZoomScale(mVMSItem.playTimebeltZoomScale);
        }


        onCreatePart2();
    }


    private void onCreatePart2() {
        // Polls every 10 ms, starting after 10 ms, on the Timer's thread until
        // mVideoView.isCreated is true, then cancels itself so the setup runs once; the Timer is
        // also kept in mOnCreatePart2Timer.
        final Timer onCreatePart2Timer = mOnCreatePart2Timer = new Timer();
        onCreatePart2Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!mVideoView.isCreated)
                    return;
                onCreatePart2Timer.cancel();


                mVideoView.setInitialColumnCount(mVMSItem.playColumnCount);

                // spToPx(22) is truncated before doubling, so a result of 57.75 gives square icons
                // of 57 * 2 = 114 px.
                int iconSize = (int)spToPx(22) * 2;
                registerIcon("AUDIO", R.drawable.audio, iconSize, iconSize);
                registerIcon("AUDIO_ON", R.drawable.audio_on, iconSize, iconSize);
                registerIcon("BACK", R.drawable.back, iconSize, iconSize);
                registerIcon("MENU", R.drawable.menu, iconSize, iconSize);
                registerBitmap("TITLE_BAR", createColorBar(0xA0185AB4));
                registerBitmap("TITLE_TEXT", createTitleBitmap("Play: " + VMSSettings.getInstance().title));

                registerIcon("END", 0, 0, 0);

                // Register the selected cameras, on the UI thread, where the channel and date
                // buttons rebuild them too.
                runOnUiThread(() -> {
                    prepareChannels();
                    updateTimebelt();
                });
            }
        }, 10, 10);

    }


    /**
     * Formats mCalendar with the device's long date format; non-initial calls also resend the day
     * to the belt.
     */
    private void updateDateButton(boolean initialUpdate) {
        DateFormat df = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        mButtonDate.setText(df.format(mCalendar.getTime()));

        if (!initialUpdate)
            updateTimebelt();
    }


    /**
     * Shows the group title, "No Channel", or "Ch#" followed by up to four exChId values, adding
     * ", ..." when more than four ids are selected, e.g. exChIds 1 to 5 give "Ch#1, 2, 3, 4, ...";
     * non-initial calls also rebuild the items and belt.
     */
    private void updateChannelButton(boolean initialUpdate) {
        if (mGroupId == -1) {
            if (mSelectedSetupChIds.size() == 0) {
                mButtonChannel.setText("No Channel");

            } else {
                StringBuilder sb = new StringBuilder();
                int cnt = 0;
                int chs = mSelectedSetupChIds.size();
                sb.append("Ch#");
                for (int setupChId : mSelectedSetupChIds) {
                    // Ids past the end of the device list are skipped and not counted toward the
                    // four.
                    if (setupChId >= VMSSettings.getInstance()._devices.size())
                        continue;
                    VMSSettings.IPDevice d = VMSSettings.getInstance()._devices.get(setupChId);
                    if (cnt < 4) {
                        if (cnt == 0)
                            sb.append(d.exChId);
                        else
                            sb.append(", " + d.exChId);
                        cnt++;
                    }
                }
                if (chs > 4) {
                    sb.append(", ...");
                }

                mButtonChannel.setText(sb.toString());
            }
        } else {
            String groupTitle = VMSSettings.getInstance()._groups.get(mGroupId).title;
            mButtonChannel.setText(groupTitle);
        }


        if (!initialUpdate) {
            prepareChannels();
            updateTimebelt();
        }
    }


    /**
     * Rebuilds the video items in device order, not selection order. itemIndex numbers only the
     * selected devices, so item indexes are contiguous from 0. A duplicate id in the selection
     * still adds its device only once.
     */
    private void prepareChannels() {
        // Drops the previous items and scroll offset, so each call starts from an empty view.
        mVideoView.removeNDKVideoPlayItems();
        mVideoView.resetScroll();

        int deviceCount = VMSSettings.getInstance()._devices.size();
        int itemIndex = 0;
        // Go through all cameras.
        for (int setupChId = 0; setupChId < deviceCount; setupChId++) {
            // Skip un-checked cameras.
            boolean selected = false;
            // A linear search for each device, so the rebuild costs the device count times the
            // selection size.
            for (int selectedSetupChId : mSelectedSetupChIds) {
                if (selectedSetupChId == setupChId) {
                    selected = true;
                    break;
                }
            }
            if (!selected)
                continue;

            VMSSettings.IPDevice device = VMSSettings.getInstance()._devices.get(setupChId);
            MTVideoItem item = new MTVideoItem(this);
            // The title is exChId, ")" and the device title, e.g. exChId 3 and title Door give
            // "3)Door".
            String title = device.exChId + ")" + device.title;

            // Passes the server address, port and user id from VMSSettings, the device's own
            // setupChId, the contiguous itemIndex, and setupChId * 50.
            item.initPlay(VMSSettings.getInstance().addressIP, VMSSettings.getInstance().port,
                    device.setupChId, itemIndex, title, VMSSettings.getInstance().setupUserId,
                    setupChId * 50);

            // Increment only for checked cameras.
            itemIndex++;
        }
    }


    /**
     * Sends the day, with the month converted to 1-12, and the selected ids as an int[] to the
     * belt; it does nothing while the belt is still null.
     */
    private void updateTimebelt() {
        if (mTimebeltView != null) {
            int[] tempArray = new int[mSelectedSetupChIds.size()];
            for (int i = 0; i < mSelectedSetupChIds.size(); i++)
                tempArray[i] = mSelectedSetupChIds.get(i);
            mTimebeltView.receive(mCalendar.get(Calendar.YEAR),
                    mCalendar.get(Calendar.MONTH) + 1,
                    mCalendar.get(Calendar.DAY_OF_MONTH),
                    tempArray);
        }
    }


    @Override
    public void onBackPressed() {
        finishVideoActivity();
    }

    /**
     * Leaving the foreground saves state and finishes, the same as pressing Back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finishVideoActivity();
    }

    /**
     * Saves the day as year*10000 + month*100 + day with a one-based month, plus the belt center,
     * zoom, column count, channels and group index plus one, into mVMSItem, then returns it as the
     * RESULT_OK extra "VMSItem" and finishes.
     */
    protected void finishVideoActivity() {
        mVMSItem.playTimestampLast = System.currentTimeMillis();
        mVMSItem.playTimestampYYYYMMDD =
                mCalendar.get(Calendar.YEAR) * 10000 +
                        (mCalendar.get(Calendar.MONTH)+1) * 100 +
                        mCalendar.get(Calendar.DATE);
        mVMSItem.playTimestampSeconds = mTimebeltView.getCalcSecondAtCenter();
        mVMSItem.playColumnCount = mVideoView.getColumnCount();
        mVMSItem.playTimebeltZoomScale = mTimebeltView.getZoomScale();
        mVMSItem.setPlayChannels(mSelectedSetupChIds);
        mVMSItem.playGroupId = mGroupId + 1;

        Intent intent = new Intent();
        intent.putExtra("VMSItem", mVMSItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimebeltView.onDestory();
    }

    @Override
    public void onPlayVideoViewTouchUp(int action, int videoItemIndex) {
        if (action == 1) {
            mButtonChannel.setVisibility(View.GONE);
            mButtonDate.setVisibility(View.GONE);
            mTimebeltView.setSelectedIdx(videoItemIndex);

        } else if (action == 2) {
            mButtonChannel.setVisibility(View.VISIBLE);
            mButtonDate.setVisibility(View.VISIBLE);
            mTimebeltView.setSelectedIdx(videoItemIndex);
        } else if (action == 8) {
            finishVideoActivity();
        } else if (action == 9) {
            openLayoutMenuDialog();
        }
    }


    @Override
    protected void ticker() {
        if (mIsPlaying && !mIsPaused) {
            float sec = ndkPlayTimestamp();
            // Truncates the float seconds; e.g. started at second 3600, a native 12.7 gives 12 and
            // belt time 3612.
            int wholeSeconds = (int)sec;
            // Updates only when the whole second changes; since startPlay resets elapsedSeconds to
            // 0, the first move comes at 1 s.
            if (elapsedSeconds != wholeSeconds) {
                if (wholeSeconds == -1) { // Reached to the end of stream.
                    mIsPlaying = false;
                    mTimebeltView.setTime(-1);
                } else {
                    long timeSeconds = wholeSeconds + timestampAtPlayStart;
                    mTimebeltView.setTime(timeSeconds);
                    elapsedSeconds = wholeSeconds;
                }
            }
        }
    }

    /**
     * Starts native playback first, then resets the state that ticker reads.
     */
    private void startPlay(long startSecond, long endSecond) {
        ndkPlayStartPlay(startSecond, endSecond);
        mIsPlaying = true;
        mIsPaused = false;
        timestampAtPlayStart = startSecond;
        elapsedSeconds = 0;
    }

    /**
     * setTime(-1) is also what ticker sends at end of stream.
     */
    private void stopPlay() {
        mIsPlaying = false;
        mTimebeltView.setTime(-1);
        ndkPlayStopPlay();
    }

    private void pausePlay() {
        mIsPaused = true;
        ndkPlayPausePlay();
    }

    private void resumePlay() {
        mIsPaused = false;
        ndkPlayResumePlay();
    }

    /**
     * Marks playback stopped so ticker no longer moves the belt; mIsPaused is left unchanged, as
     * it is in clearVideo.
     */
    private void showFrame(long second) {
        mIsPlaying = false;
        ndkPlayShowFrame(second);
    }

    private void clearVideo() {
        mIsPlaying = false;
        ndkPlayClearVideo();
    }


    @Override
    public void onVideoViewChanged(int width, int height) {
        // Moves the margin and orientation changes onto the UI thread, since they touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Equal width and height count as portrait.
                boolean isLandscape = mVideoView.mViewWidth > mVideoView.mViewHeight;

                if (isLandscape) {
                    // Landscape uses 60 sp side margins and no top margin; portrait uses a 40 sp
                    // margin for both buttons.
                    int margin = (int)spToPx(60);
                    int margin2 = (int)spToPx(0);
                    setMargins(mButtonChannel, margin, margin2, 0, 0);
                    setMargins(mButtonDate, 0, margin2, margin, 0);
                    mTimebeltView.setLandscape(true);
                } else {
                    int margin = (int)spToPx(40);
                    setMargins(mButtonChannel, 0, margin, 0, 0);
                    setMargins(mButtonDate, 0, margin, 0, 0);
                    mTimebeltView.setLandscape(false);
                }
            }
        });
    }


    /**
     * Native playback control; ndkPlayTimestamp gives the seconds since start, or -1 at end of
     * stream, as ticker handles.
     */
    private native float ndkPlayTimestamp(); // in seconds
    private native void ndkPlayStartPlay(long startSeconds, long endSeconds);
    private native void ndkPlayStopPlay();
    private native void ndkPlayPausePlay();
    private native void ndkPlayResumePlay();
    private native void ndkPlayShowFrame(long seconds);
    private native void ndkPlayClearVideo();
}
