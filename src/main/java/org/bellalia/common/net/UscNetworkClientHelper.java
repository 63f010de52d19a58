/*
 * Sends files and pings to a peer over plain sockets. handleCommandSendFile waits for a one-byte
 * reply before sending a file, and skips the data when that reply is 2. Otherwise it copies the
 * stream at full speed or hands it to writeWithRate, which throttles by sleeping between 1 KB
 * chunks. ping opens its own short-lived socket and reports whether an answer arrives.
 */
package org.bellalia.common.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandPing;
import org.bellalia.commons.tools.ObjectTools;
import org.bellalia.commons.tools.OutputStreamWithProgress;

public class UscNetworkClientHelper {
    static Logger log = LoggerFactory.getLogger(UscNetworkClientHelper.class);

    /**
     * The peer's first byte picks the path. A 2 means it already holds a file with the same MD5,
     * so no data is sent, any progress stream is forced done and the controller is told. Any other
     * byte sends the stream, and maxSpeedKbps of -1 turns throttling off.
     */
    public static void handleCommandSendFile(CommandFileTransfer cft, Socket socket, DataOutputStream os, int maxSpeedKbps, OutputStreamWithProgress osww, ClassControlerBase cc) throws Exception {
        InputStream fis = cft.getInputStream();
        int resp = socket.getInputStream().read();// allow the other side to do some checking before sending the file
        if (resp == 2) {
            log.debug("md5 is equal");
            if (osww != null)
                osww.forceDone();
            cc.fileTransferAlreadyExists(cft);
        } else {
            if (maxSpeedKbps == -1) {
                IOUtils.copyLarge(fis, os);
            } else {
                writeWithRate(fis, os, cft.getStreamSize(), maxSpeedKbps);
            }
        }
        // Blocks for one more byte from the peer, so the method returns only after the peer has
        // answered the transfer.
        resp = socket.getInputStream().read();
    }

    /** How long a ping waits for the side channel's answer, in ms. */
    static final int PING_TIMEOUT = 10000;

    /** Sends a ping over the side channel at address:port; true once the other side answers. */
    public static boolean ping(String address, int port) {
        try {
            log.debug("pinging " + address);
            try (Socket socket = new Socket(address, port)) {
                socket.setSoTimeout(PING_TIMEOUT);
                byte[] commandBytes = ObjectTools.ObjToBytes(new CommandPing());
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // Frames the command as a 4-byte big-endian length followed by the serialized
                // bytes.
                dos.writeInt(commandBytes.length);
                dos.write(commandBytes);
                // Waits at most PING_TIMEOUT ms; a timeout throws, and the catch turns that into
                // false.
                socket.getInputStream().read();
                return true;
            }
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Copies until fileSize bytes are written or the input ends, adjusting a pause after each
     * chunk. Above maxSpeedKbps * 1024 bytes per second the pause grows by 20 ms, otherwise it
     * shrinks by 20 ms. For example, 200 KB sent in 1 s against a limit of 100 raises the starting
     * 50 ms pause to 70 ms.
     */
    public static void writeWithRate(InputStream is, OutputStream os, long fileSize, int maxSpeedKbps) throws IOException {
        byte[] buff = new byte[1024];
        long startTime = System.currentTimeMillis();
        long waitTime = 50;
        long done = 0;
        while (true) {
            if (fileSize <= done)
                break;
            int readSize = is.read(buff);
            if (readSize == -1)
                break;
            os.write(buff, 0, readSize);
            done += readSize;
            long currentTime = System.currentTimeMillis();
            float timeDiff = (currentTime - startTime) / 1000.0f;
            long currentBps = (long) (done / timeDiff);
            if (currentBps > maxSpeedKbps * 1024)
                waitTime += 20;
            else {
                waitTime -= 20;
                // A pause below zero is clamped to 1, and a pause of 1 or less skips sleeping
                // altogether.
                if (waitTime < 0)
                    waitTime = 1;
            }

            if (waitTime > 1)
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    log.error("", e);
                }
        }
    }

}
