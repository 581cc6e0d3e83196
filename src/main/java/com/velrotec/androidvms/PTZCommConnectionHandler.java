package com.velrotec.androidvms;

/**
 * Told how PTZComm.startSession ended, off the UI thread.
 */
interface PTZCommConnectionHandler {
    void handle(boolean success, String message);
}
