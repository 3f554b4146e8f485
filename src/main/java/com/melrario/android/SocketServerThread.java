/*
 * Serves up to multifiles local media files to one socket client on a worker thread, driven by the
 * client's text requests. run opens a ServerSocket on the configured port, waits for one
 * connection, then loops reading 1024-byte request frames made of KEY:value lines. It answers each
 * request with a zero-padded 1024-byte header frame, and for a GET it then sends the raw file
 * bytes. A GET names the shared object ID and an asset index into the parallel sPath and uid
 * arrays, and the file goes either as stored (sendThePhotoFullSize) or as the copy
 * transport.decodeFile produces (sendThePhoto). Progress and completion are pushed to MainActivity
 * on the UI thread, and cancelServer or killServerForNewUpload end the session through
 * mainActivity.cancelServer and by closing the shared serverSocket.
 */
package com.melrario.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class SocketServerThread extends Thread {
    MainActivity mainActivity = null;
    Transport transport = null;

    /**
     * Shared with cancelServer, killServerForNewUpload and shutDownSocket; closing it while run is
     * blocked in accept makes accept throw a SocketException, which run treats as a failed upload.
     */
    private ServerSocket serverSocket = null;

    /**
     * Every GET must carry this value as OBJID or the session ends; it is also the key passed to
     * removeTransferStatusView.
     */
    private String sendObjectID = "";
    private Bitmap thumbnailForUpload = null;

    /**
     * sPath and uid are parallel arrays indexed by the ASSETID of a GET; multifiles is the count
     * of valid indexes, so an asset ID must lie in 0..multifiles-1 and both arrays need at least
     * multifiles entries.
     */
    private String[] sPath = null;
    private String[] uid = null;
    private int multifiles = 1;

    SocketServerThread(MainActivity mainActivity_, Transport transport_, String[] sPath_,  int multifiles_, String sSendObjectID_, String[] uid_, Bitmap thumbnailForUpload_)
    {
        mainActivity = mainActivity_;
        sPath = sPath_;
        transport = transport_;
        uid = uid_;
        multifiles = multifiles_;
        sendObjectID = sSendObjectID_;
        thumbnailForUpload = thumbnailForUpload_;
    }

    /**
     * Posts to the UI thread and reports the same outcome for each of the first multifiles uids,
     * so one failure marks every file of this session with success_.
     */
    private void stopSendingArrows(final boolean success_)
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for (int i=0; i<multifiles; i++) {
                    mainActivity.uploadComplete(uid[i], success_);
                }
            }
        });
    }

    /**
     * Failures before a client connects return early. After that, each loop iteration handles one
     * request until a cancel, timeout, read error, SHUT, bad request or unknown command breaks it,
     * and the finally block closes the server socket on every exit path.
     */
    public void run() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);

            try {
                serverSocket = new ServerSocket(mainActivity.myLoc.PARAMETER_SOCKET_PORT);
            }
            catch (Exception e) {
                System.out.println("Server: Exception creating socket. " + e);
                // Creating the socket failed, for example because the port is in use, so every
                // file is marked failed and the status view is removed after the standard delay.
                stopSendingArrows(false);
                transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "ss1", sendObjectID);
                return;
            }

            System.out.println("Server waiting here: " + serverSocket.getLocalPort());

            Socket socket;
            try {
                // The first timeout bounds only the wait for a client to connect. The second is
                // set on the accepted socket after accept and bounds each wait for a request.
                // Both parameters are in seconds, which is why they are multiplied by 1000.
                serverSocket.setSoTimeout(mainActivity.myLoc.PARAMETER_SERVER_RECEIVE_CLIENT_CONNECTION_TIMEOUT*1000);
                socket = serverSocket.accept();
                socket.setSoTimeout(mainActivity.myLoc.PARAMETER_SERVER_NO_CLIENT_REQUEST_TIMEOUT*1000);
            } catch (SocketTimeoutException s) {
                // A connect timeout only closes the server socket; unlike the other failure paths
                // it neither reports the uploads as failed nor removes the status view.
                System.out.println("Server: Timeout exception: client never contacted us.");
                serverSocket.close();
                return;
            } catch (SocketException se) {
                // Also reached when cancelServer's timer or killServerForNewUpload closes the
                // server socket during accept.
                System.out.println("Server: SocketException exception: "+ se);
                stopSendingArrows(false);
                transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "ss3", sendObjectID);
                return;
            }

            // Runs only once a client has connected, because every accept failure returns above.
            transport.cancelAWSUpload();

            if (mainActivity.transferStatusView != null) {
                mainActivity.transferStatusView.setStickPoint();
                mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_SEND_SENDING, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
            }

            InputStream inputStream = socket.getInputStream();

            while (true) {

                // The cancel flag is checked only here, before each read, so a cancel takes effect
                // once the current read returns or hits the request timeout.
                if (mainActivity.cancelServer) {

                    String msgFullCommand = "CMD:" + "SHUT" + "\n\0";
                    sendCommandToClient(msgFullCommand, socket);

                    shutDownSocket(socket, false);
                    transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "ss4", sendObjectID);
                    break;
                }


                // reset
                byte[] data = new byte[1024];

                // read next chunk
                int nRead;
                try {
                    // Each request is one whole 1024-byte frame, read until it is complete, so a
                    // request split across two reads still parses as one.
                    nRead = inputStream.read(data);
                    int nMoreRead;
                    while (nRead > 0 && nRead < data.length
                            && (nMoreRead = inputStream.read(data, nRead, data.length - nRead)) > 0) {
                        nRead += nMoreRead;
                    }
                } catch (SocketTimeoutException st) {
                    System.out.println("Server: Timeout exception: client never sent us cmd.");
                    shutDownSocket(socket, false);
                    break;
                } catch (IOException ioe) {
                    System.out.println("Server: IOException while reading cmd: " + ioe);
                    shutDownSocket(socket, false);
                    break;
                }

                if (nRead < 0) {
                    System.out.println("<<< SocketServerThread: closing socket because <0 bytes read >>>");
                    shutDownSocket(socket, false);
                    break;
                }

                // append
                byteArrayOutputStream = new ByteArrayOutputStream(1024);
                byteArrayOutputStream.write(data, 0, nRead);

                // convert
                String clientRequestStr = byteArrayOutputStream.toString("UTF-8");

                // The zero padding of a frame decodes to NUL characters, which trim removes along
                // with whitespace, so an all-zero frame counts as empty and the loop waits for the
                // next one.
                if (clientRequestStr.trim().length() <= 0) {
                    System.out.println("SocketServerThread::run: clientRequestStr is empty");
                    continue;
                }

                // A frame with no CMD: line ending in a newline yields null, which becomes empty
                // and so falls into the unknown-command branch below.
                String cmd = extractField(clientRequestStr, "CMD:");
                if (cmd == null) {
                    cmd = "";
                }

                if (cmd.equals("GET")) {

                    String objectID = extractField(clientRequestStr, "OBJID:");
                    if (objectID == null) {
                        System.out.println("<<< SocketServerThread: closing socket because client said something weird >>>");
                        shutDownSocket(socket, false);
                        break;
                    }

                    // The reply echoes the client's OBJID in a SHUT frame, then both sockets are
                    // closed and every file is reported failed.
                    if (!objectID.equals(sendObjectID)) {
                        System.out.println("<<< SocketServerThread: closing socket because OBJECT IDs don't match >>>");

                        String msgFullCommand = "CMD:" + "SHUT" + "\n" +
                                "OBJID:" + objectID +
                                "\0";
                        sendCommandToClient(msgFullCommand, socket);
                        socket.close();
                        serverSocket.close();
                        stopSendingArrows(false);
                        break;
                    }

                    String assetIDStr = extractField(clientRequestStr, "ASSETID:");

                    // Example: with multifiles 3, ASSETID:2 is served; ASSETID:3 is out of range,
                    // and a missing or non-numeric value stays -1, so both get a KO frame and end
                    // the session.
                    int assetID = -1;
                    if (assetIDStr != null) {
                        try {
                            assetID = Integer.valueOf(assetIDStr).intValue();
                        } catch (NumberFormatException nfe) {
                            assetID = -1;
                        }
                    }
                    if (assetID < 0 || assetID >= multifiles) {
                        String msgFullCommand = "CMD:" + "KO" + "\n" +
                                "OBJID:" + objectID +
                                "\0";
                        sendCommandToClient(msgFullCommand, socket);
                        shutDownSocket(socket, false);
                        break;
                    }

                    if (mainActivity.transferStatusView != null) {
                        mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_SEND_SENDING, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
                    }

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity.mContext);

                    // Full size is chosen when the quality preference is on or, with a status
                    // view, when its media type is 1 (which sendThePhotoFullSize labels VIDEO);
                    // without a status view, selected tab index 1 decides instead. Otherwise
                    // sendThePhoto sends the decodeFile copy.
                    boolean fullQuality = sharedPref.getBoolean("quality", false);
                    if (mainActivity.transferStatusView != null) {

                        if (fullQuality || 1==mainActivity.transferStatusView.getMediaType()) {
                            sendThePhotoFullSize(mainActivity, transport, socket, sPath[assetID], objectID, uid[assetID]);
                        } else {
                            sendThePhoto(mainActivity, transport, socket, sPath[assetID], objectID, uid[assetID]);
                        }
                    } else {
                        if (fullQuality || 1==mainActivity.viewMenuTabs.getSelectedTabIdx()) {
                            sendThePhotoFullSize(mainActivity, transport, socket, sPath[assetID], objectID, uid[assetID]);
                        } else {
                            sendThePhoto(mainActivity, transport, socket, sPath[assetID], objectID, uid[assetID]);
                        }
                    }
                }
                else if (cmd.equals("PING")) {

                    // A PING is answered with a PING frame and the session stays open.
                    String msgFullCommand = "CMD:" + "PING" + "\0";
                    sendCommandToClient(msgFullCommand, socket);
                }
                else if (cmd.equals("SHUT")) {

                    System.out.println("<<< SocketServerThread: closing socket because client said SHUT >>>");
                    shutDownSocket(socket, false);
                    break;
                } else {

                    System.out.println("<<< SocketServerThread: closing socket because client said something weird >>>");
                    shutDownSocket(socket, false);
                    break;
                }
            }

            // Runs after any break from the loop, whatever its cause, so the status view shows the
            // send as complete before it is removed.
            if (mainActivity.transferStatusView != null) {
                mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_SEND_COMPLETE, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
                transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "ss5", sendObjectID);
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing an already closed ServerSocket has no effect, so this is fine after
            // shutDownSocket has run.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the client socket, then the server socket, then reports success_ for every file. Any
     * exception is swallowed, and one thrown by the first close skips the remaining steps; each
     * caller in this class passes false.
     */
    public void shutDownSocket(Socket socket_, boolean success_) {
        try {
            socket_.close();
            serverSocket.close();
            stopSendingArrows(success_);

        } catch (Exception e) {
        }
    }

    /**
     * Closes only the listening socket; if run is still in accept, accept throws a SocketException
     * and run reports the files as failed. Any error, including a null socket before run has
     * created it, is ignored.
     */
    public void killServerForNewUpload() {
        try {
            serverSocket.close();
        } catch (Exception e) {}
    }

    /**
     * Returns the text after the first occurrence of key_ up to the next newline, or null when the
     * key is absent or has no newline after it. Example: for CMD:GET\nOBJID:42\n and key OBJID:,
     * idx is 8, idxLimit is 16 and the result is 42.
     */
    private static String extractField(String request_, String key_)
    {
        int idx = request_.indexOf(key_);
        if (idx < 0) {
            return null;
        }
        int idxLimit = request_.indexOf((char) 10, idx);
        if (idxLimit < 0) {
            return null;
        }
        return request_.substring(idx + key_.length(), idxLimit);
    }

    /**
     * Copies the UTF-8 bytes of cmd_ into a zero-filled 1024-byte array so every reply has the
     * same fixed size as the frames run reads; CMD:PING\0, for example, is 9 bytes followed by
     * 1015 zeros. Write errors are reported, not thrown, so the caller carries on.
     */
    private void sendCommandToClient(String cmd_, Socket socket_)
    {
        try {
            OutputStream outputStream = socket_.getOutputStream();

            byte[] cmdBytes  = cmd_.getBytes("UTF-8");
            byte[] msgFullCommand = new byte[1024];
            for (int i=0; i<cmdBytes.length; i++) {
                msgFullCommand[i] = cmdBytes[i];
            }

            outputStream.write(msgFullCommand);
            outputStream.flush();
        } catch (Exception e) {
            mainActivity.utils.reportException(e, "SocketServerThread", "sendCommandToClient");
        }
    }

    /**
     * The thumbnail is built on the calling worker thread and only handed to the view on the UI
     * thread, where it is recycled right after setCurrentPhoto.
     */
    private void updateTransferStatusView(String pathNameStr_)
    {
        if (mainActivity.transferStatusView == null) {
            return;
        }
        final Bitmap tinyThumb = mainActivity.utils.createTinyThumb(
                pathNameStr_,
                mainActivity.transferStatusView.mediaType,
                3);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mainActivity.transferStatusView != null) {
                    mainActivity.transferStatusView.setCurrentPhoto(tinyThumb);
                    mainActivity.utils.recycleBitmap(tinyThumb);
                    mainActivity.transferStatusView.invalidate();
                }
            }
        });
    }

    /**
     * Copies in to out in 16 KB chunks and reports byteTotalSoFar/totalBytes_ after each chunk;
     * with totalBytes_ of 40000, the first full chunk reports 16384/40000, about 0.41. An empty
     * input reaches end of stream at once, so nothing is divided and no progress is sent. The
     * input is closed but out is only flushed, which leaves the socket open for further requests.
     */
    public void stream(
            InputStream in,
            OutputStream out,
            long totalBytes_) throws IOException
    {
        final byte[] buf = new byte[16 * 1024];
        try {
            try {
                long byteTotalSoFar = 0;
                // Without a status view the photo index is 0.
                int thisPhotoIdx = mainActivity.transferStatusView != null ? mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx() : 0;

                while (true) {
                    int bytesRead = in.read(buf, 0, buf.length);
                    if (-1 == bytesRead) {
                        break;
                    }
                    out.write(buf, 0, bytesRead);

                    byteTotalSoFar += bytesRead;

                    double percentToShow = (float)byteTotalSoFar/totalBytes_;
                    mainActivity.updateProgressPercent((float) percentToShow, thisPhotoIdx);
                }
            } catch (IOException e) {
                throw e;
            }
        } finally {
            try {
                in.close();
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the file as stored: a header frame whose SIZE is the file length, then the file bytes
     * streamed from disk. On an IOException both sockets are shut, and run then breaks out when
     * its next read fails on the closed socket.
     */
    public void sendThePhotoFullSize(final MainActivity mainActivity_, final Transport transport_, final Socket socket, final String pathNameStr_, final String objectID, final String myUID_)
    {
        try {
            updateTransferStatusView(pathNameStr_);

            File imgFile = new File(pathNameStr_);
            String imageName = transport.extractFileName(pathNameStr_);

            final long numBytes = imgFile.length();
            // For a 5000-byte file named a.jpg the header text is
            // CMD:OK\nSIZE:5000\nTYPE:PHOTO\nNAME:a.jpg\0, padded with zeros to 1024 bytes.
            String msg = "CMD:" + "OK" + "\n" +
                    "SIZE:" + numBytes + "\n" +
                    "TYPE:" + "PHOTO" + "\n" +
                    "NAME:" + imageName
                    + "\0";

            if (mainActivity.transferStatusView != null && 1==mainActivity.transferStatusView.getMediaType()) {

                msg = "CMD:" + "OK" + "\n" +
                        "SIZE:" + numBytes + "\n" +
                        "TYPE:" + "VIDEO" + "\n" +
                        "NAME:" + imageName
                        + "\0";
            }

            OutputStream outputStream = socket.getOutputStream();

            byte[] msgBytes  = msg.getBytes("UTF-8");
            byte[] msgFullCommand = new byte[1024];
            for (int i=0; i<msgBytes.length; i++) {
                msgFullCommand[i] = msgBytes[i];
            }


            outputStream.write(msgFullCommand);
            outputStream.flush();

            // The file bytes follow the padded header directly with no delimiter, so the SIZE
            // value is the only record of where they end.
            InputStream is = new FileInputStream(imgFile);
            stream(is, outputStream, numBytes);
            is.close();

            outputStream.flush();

            final String myUID = myUID_;
            // Completion is reported on the UI thread for this file only, and the status view then
            // advances to the next photo.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mainActivity.uploadComplete(myUID, true);

                    mainActivity.adapter.notifyDataSetChanged();

                    if (mainActivity.transferStatusView != null) {
                        mainActivity.transferStatusView.incrCurrentPhoto();
                        mainActivity.transferStatusView.invalidate();
                    }
                }
            });


            System.out.println("sendThePhoto::run: photo written. ");

        } catch (IOException e) {
            mainActivity.utils.reportException(e, "SocketServerThread", "sendThePhotoFullSize");
            shutDownSocket(socket, false);
        }
    }

    /**
     * Sends the file produced by transport.decodeFile rather than the original. The whole file is
     * read into memory and deleted from disk before any byte is sent, so SIZE is known exactly.
     * Progress moves in fixed steps: 0.05 before reading, 0.5 after buffering and 1.0 once the
     * data is written.
     */
    public void sendThePhoto(final MainActivity mainActivity_, final Transport transport_, final Socket socket, final String pathNameStr_, final String objectID, final String myUID_)
    {
        try {

            final String myPath = transport.decodeFile(pathNameStr_, "socket_");

            // Unlike the full-size path, the status view advances to the next photo here, before
            // the data is sent.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity.transferStatusView != null) {
                        Bitmap tinyThumb = mainActivity.utils.createTinyThumb(
                                myPath,
                                mainActivity.transferStatusView.mediaType,
                                3);

                        mainActivity.transferStatusView.setCurrentPhoto(tinyThumb);
                        mainActivity.utils.recycleBitmap(tinyThumb);
                        mainActivity.transferStatusView.incrCurrentPhoto();
                        mainActivity.transferStatusView.invalidate();
                    }
                }
            });


            int thisPhotoIdx = 0;
            if (mainActivity.transferStatusView != null) {
                thisPhotoIdx = mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx();
            }
            final int thisPhotoIdxFinal = thisPhotoIdx;

            mainActivity.updateProgressPercent(0.05f, thisPhotoIdx);

            File imgFile = new File(myPath);
            byte bytearray[] = readBytesFromFile(imgFile);

            String imageName = transport.extractFileName(myPath);

            // From this point on the bytes exist only in bytearray and out.
            transport.deleteFile(myPath);

            ByteArrayOutputStream out = new ByteArrayOutputStream( );
            out.write(bytearray);
            out.flush();

            mainActivity.updateProgressPercent(0.500f, thisPhotoIdx);

            // SIZE comes from out.size(), which equals the length of bytearray.
            String msg = "CMD:" + "OK" + "\n" +
                    "SIZE:" + out.size() + "\n" +
                    "TYPE:" + "PHOTO" + "\n" +
                    "NAME:" + imageName
                    + "\0";

            OutputStream outputStream = socket.getOutputStream();

            byte[] msgBytes  = msg.getBytes("UTF-8");
            byte[] msgFullCommand = new byte[1024];
            for (int i=0; i<msgBytes.length; i++) {
                msgFullCommand[i] = msgBytes[i];
            }


            outputStream.write(msgFullCommand);
            outputStream.flush();

            out.writeTo(outputStream);
            out.flush();
            outputStream.flush();

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity.transferStatusView != null) {
                        mainActivity.transferStatusView.setCurrentPhotoProgressPercent(1.00f, thisPhotoIdxFinal);
                        mainActivity.transferStatusView.invalidate();
                    }

                    final String myUID = myUID_;
                    mainActivity.uploadComplete(myUID, true);

                    mainActivity.adapter.notifyDataSetChanged();
                }
            });

        } catch (IOException e) {
            mainActivity.utils.reportException(e, "SocketServerThread", "sendThePhoto");
            shutDownSocket(socket, false);
        }
    }

    /**
     * Reads the whole file into one array sized from file.length(), and throws rather than return
     * a partly filled array.
     */
    public byte[] readBytesFromFile(File file) throws IOException {


        InputStream    is    = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            is.close();
            throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + length + " bytes, max supported " + Integer.MAX_VALUE + ")");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of file, which ends the loop early if the file is shorter than
        // length, and the check below turns that into an IOException. Bytes beyond the original
        // length are never read.
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Marks the status view as canceling and sets mainActivity.cancelServer, which run acts on at
     * its next loop iteration by sending SHUT. Two seconds later a timer closes the server socket,
     * which also ends a pending accept, and removes the status view with no delay.
     */
    public void cancelServer()
    {
        try {
            System.out.println("SocketServerThread::cancelServer");
            if (mainActivity.transferStatusView != null) {
                mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_CANCELING, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
            }
            mainActivity.cancelServer = true;

            // If run has not created the socket yet, no timer is scheduled and only the flag is
            // set.
            if (serverSocket != null) {
                Timer canceTimer = new Timer();
                canceTimer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            if (serverSocket != null) {
                                serverSocket.close();
                            }
                            transport.removeTransferStatusView(0, "ss6", sendObjectID);
                        } catch (Exception e) {
                        }}}, 2000);
            }
        } catch (Exception e) {
            mainActivity.utils.reportException(e, "SocketServerThread", "cancelServer");
        }
    }

}
