/*
 * Runs one CFSocket session with a remote server. connect opens the socket and sends an init
 * command. checkAuthentication then sends a credential-check request and reads a one-byte reply.
 * receiveSetupFile asks for the setup file, saves it in the app cache and loads it into
 * VMSSettings with the user ID kept from authentication. The socket field is only set by connect,
 * so it must run first; the other calls would throw on a null socket, and every method catches
 * that, prints it and returns its result flag instead of throwing.
 */
package com.velrotec.androidvms;

import android.content.Context;

import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.CFSocket;

import java.io.File;

public class RemoteConnectionManager
{
    private String _address;
    private int _port;
    
    private CFSocket _socket;
    
    private String _userID;
    
    public RemoteConnectionManager(String address, int port)
    {
        _address = address;
        _port = port;
    }
    
    public boolean connect()
    {
        boolean ret = false;
        
        try
        {
            _socket = new CFSocket(_address, _port);
            RemoteCommCommand cmd = new RemoteCommCommand(RemoteCommCommand.kTYPE_INIT, (byte) 0);
            _socket.write(cmd);
            // Reached only when both the socket constructor and the init write complete without
            // throwing.
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public boolean disconnect()
    {
        boolean ret = false;
        
        try {
            if (_socket != null) {
                _socket.close();
            }
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        
        return ret;
    }
    
    public boolean checkAuthentication(String userID, String password)
    {
        boolean ret = false;
        // Kept before the exchange, so it is set even when the check fails or throws, and
        // receiveSetupFile uses whatever was stored last.
        _userID = userID;
        
        try
        {
            RemoteCommInit init = new RemoteCommInit(RemoteCommInit.kRequestIdPwCheck);
            // The request header goes first, then the user ID and then the password, each written
            // with 128 as the length argument.
            _socket.write(init);
            _socket.write(128, userID);
            _socket.write(128, password);
            
            RemoteCommInit response = new RemoteCommInit((byte) 0);
            _socket.read(response);
            // Only a reply byte of exactly 1 counts as success; any other value gives false.
            ret = response.getData8() == 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public boolean receiveSetupFile(Context context)
    {
        boolean ret = false;
        
        try
        {
            RemoteCommInit init = new RemoteCommInit(RemoteCommInit.kRequestSetupFile);
            _socket.write(init);
            
            File outputDir = context.getCacheDir();
            File outputFile = new File(outputDir, "setup.ini");
            // The result reflects only the transfer, and VMSSettings.read below runs whether or
            // not the transfer reported success.
            ret = _socket.receiveSmallFile(outputFile, 0, true);
            
            VMSSettings.getInstance().read(outputFile, _userID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public static final String UTF8_BOM = "\uFEFF";
}
