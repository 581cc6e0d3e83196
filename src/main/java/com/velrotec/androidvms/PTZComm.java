package com.velrotec.androidvms;

import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.CFSocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One PTZ session with the server for one device. The connection starts with a kTYPE_PTZ command
 * carrying the device's setup channel id; the server answers with a RemoteCommInit whose data8 is
 * 1 when it accepts and whose data16 is the device's preset count. Every later command is one
 * RemoteCommCommand(kTYPE_PTZ, user index, action, value) on that connection. All socket work runs
 * in order on one worker thread, never on the UI thread.
 */
public class PTZComm {
    public static final byte kActionStop = 0;
    public static final byte kActionPanLeft = 1;
    public static final byte kActionPanRight = 2;
    public static final byte kActionTiltUp = 3;
    public static final byte kActionTiltDown = 4;
    public static final byte kActionZoomIn = 5;
    public static final byte kActionZoomOut = 6;
    public static final byte kActionPresetGo = 7;
    public static final byte kActionFinish = 8;

    public volatile boolean isConnected = false;
    public volatile int presetCount = 0;

    private CFSocket mSocket;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void startSession(final VMSSettings.IPDevice device, final PTZCommConnectionHandler handler) {
        mExecutor.execute(() -> {
            close();
            try {
                VMSSettings settings = VMSSettings.getInstance();
                mSocket = new CFSocket(settings.addressIP, settings.port);
                mSocket.write(new RemoteCommCommand(RemoteCommCommand.kTYPE_PTZ, (byte) settings.setupUserId,
                        (byte) device.setupChId, (byte) 0));
                RemoteCommInit response = new RemoteCommInit((byte) 0);
                if (!mSocket.read(response)) {
                    close();
                    handler.handle(false, "PTZ: no answer from the server");
                } else if (response.getData8() != 1) {
                    close();
                    handler.handle(false, "PTZ is not available for " + device.title);
                } else {
                    presetCount = response.getData16();
                    isConnected = true;
                    handler.handle(true, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
                handler.handle(false, "PTZ connection failed: " + e.getMessage());
            }
        });
    }

    /** Starts a pan, tilt or zoom move at the given speed; it goes on until sendStop. */
    public void sendMove(byte action, int speed) {
        send(action, speed);
    }

    public void sendStop() {
        send(kActionStop, 0);
    }

    public void sendPresetGo(int presetId) {
        send(kActionPresetGo, presetId);
    }

    public void finishSession() {
        mExecutor.execute(() -> {
            write(kActionFinish, 0);
            close();
        });
    }

    private void send(final byte action, final int value) {
        mExecutor.execute(() -> write(action, value));
    }

    private void write(byte action, int value) {
        if (!isConnected) {
            return;
        }
        try {
            mSocket.write(new RemoteCommCommand(RemoteCommCommand.kTYPE_PTZ,
                    (byte) VMSSettings.getInstance().setupUserId, action, (byte) value));
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    private void close() {
        isConnected = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocket = null;
    }
}
