/*
 * Wraps a TCP connection for fixed-size binary messages: CFStruct and CFData objects are written
 * and read as raw bytes, and each read blocks until exactly the requested count arrives or the
 * stream ends, which is reported as false rather than thrown. receiveSmallFile builds on these to
 * take a size-prefixed file followed by a 4-byte checksum.
 */
package com.velrotec.androidvms.lib;

import android.util.Log;

import com.velrotec.androidvms.RemoteCommUInt32;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CFSocket implements Closeable
{
    public Socket socket;
    public InputStream iStream;
    public OutputStream oStream;

    public CFSocket(String ipAddr, int ipPort) throws IOException
    {
        socket = new Socket();
        // Connecting gives up after 1000 ms, and the constructor then throws IOException.
        socket.connect(new InetSocketAddress(ipAddr, ipPort), 1000);

        oStream = socket.getOutputStream();
        iStream = socket.getInputStream();
    }

    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * Sends exactly len bytes: the text's bytes first, then zeros, so write(8, "AB") sends A, B
     * and six zero bytes.
     */
    public void write(int len, String txt) throws IOException
    {
        byte[] buf = new byte[len];
        int n = txt.length();
        System.arraycopy(txt.getBytes(), 0, buf, 0, n);
        oStream.write(buf, 0, len);
    }

    public void write(CFStruct obj) throws IOException
    {
        oStream.write(obj.getBytes(), 0, obj.getLength());
    }

    public boolean read(CFStruct obj) throws IOException
    {
        return read(obj.getBytes(), obj.getLength());
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops, advancing nread, until
     * len bytes are in buf.
     */
    public boolean read(byte[] buf, int len) throws IOException
    {

        int nread = 0;
        int readSize = 0;
        while (nread < len)
        {
            readSize = iStream.read(buf, nread, len - nread);
            if (readSize == -1) {
                return false;
            } else {
                nread += readSize;
            }
        }
        return true;
    }

    public boolean read(CFData obj, int len) throws IOException
    {

        // Grows the buffer without keeping old content, since it is overwritten; the data length
        // becomes len on success and 0 at end of stream.
        obj.adjust(len, true);

        byte[] buf = obj.getBytes();
        int nread = 0;
        int readSize = 0;
        while (nread < len)
        {
            readSize = iStream.read(buf, nread, len - nread);
            if (readSize == -1) {
                obj.setDataLength(0);
                return false;
            } else {
                nread += readSize;
            }
        }

        obj.setDataLength(len);
        return true;
    }


    public boolean receiveSmallFile(File file, int offset, boolean immediateOK) throws IOException
    {
        boolean ret = false;

        FileOutputStream file_out = new FileOutputStream(file);
        try
        {
            RemoteCommUInt32 fileSize = new RemoteCommUInt32(0);
            // If the size cannot be read, 0 is used and the loop receives nothing.
            long remainSize = read(fileSize) ? fileSize.getValue() : 0;

            int maxBufSize = 1024;
            byte[] buf = new byte[maxBufSize];
            short[] chkSum = new short[4];
            for (int i = 0; i < 4; i++) {
                chkSum[i] = 255;
            }
            // The lanes run over the whole file, so a read of any length picks up the lane after
            // the last byte of the previous one.
            int lane = 0;
            do
            {
                long rddatalen = remainSize;
                if (remainSize > maxBufSize) {
                    rddatalen = maxBufSize;
                }

                // Asks for at most 1024 bytes and never more than remain, so the checksum bytes
                // that follow are left for the read below.
                int recv = iStream.read(buf, 0, (int) rddatalen);

                Log.d("ReceiveSmallFile", "Received : " + recv);
                if (recv <= 0) break;

                // Bytes before offset are dropped: with offset 1500 and 1024-byte reads, the first
                // read writes nothing and leaves 476, and the second writes its last 548 bytes.
                if (offset >= 0 && recv > offset)
                    file_out.write(buf, offset, recv - offset);
                // The offset skips the start of the file only, not of every block.
                if (offset > 0) offset = Math.max(0, offset - recv);
                remainSize -= recv;

                // 4-byte interleaved checksum
                for(int i=0; i<recv; i+=4)
                    for(int j=0; j<4; j++)
                    {
                        if(i+j < recv) {
                            int hval = buf[i + j];
                            if (hval < 0) hval += 256;
                            short ch = (short) (hval);
                            // Each byte is added mod 256 to the lane given by its file position
                            // mod 4; every lane starts at 255, and skipped offset bytes count too.
                            chkSum[(lane + j) % 4] += ch;
                            chkSum[(lane + j) % 4] &= 0xff;
                        }
                    }
                // A 1023-byte read that starts at lane 0 leaves lane 3 for the next read.
                lane = (lane + recv) % 4;

            } while (remainSize > 0);

            int dataSize = 4;

            byte[] cmpSum = new byte[dataSize];
            boolean chkSumResult = read(cmpSum, dataSize);

            for (int i = 0; i < dataSize; i++) {
                int hval = cmpSum[i];
                if (hval < 0) hval += 256;
                short sum = (short) (hval);
                // Each received byte must equal the bitwise complement of its lane, e.g. lane 0x12
                // expects 0xED; a missing or wrong byte gives false.
                if (sum != (short) (~chkSum[i] & 0xff)) {
                    chkSumResult = false;
                    break;
                }
            }

            if (chkSumResult) ret = true;
        }
        finally
        {
            file_out.close();
        }
        // After a failed check the partly written file is deleted; the finally block has already
        // closed it.
        if (!ret)
            file.delete();
        return ret;
    }

}
