/*
 * Downloads a set of files from a peer over a TCP socket on its own thread. If the connection
 * fails, it passes the download to Transport's downloadPhotoS3Smart instead. For each asset index,
 * run sends a fixed 1024-byte command frame and reads a 1024-byte reply frame. It parses the
 * command word and size from the reply, then stream copies that many bytes from the same socket
 * into a file in the MelraRio folder on external storage. Counts, totals and the cancelClient flag
 * live on the shared MainActivity. run checks the flag between files and stream checks it inside
 * its copy loop. When the loop ends, the totals are written to the matching SendFoto Parse record.
 */
package com.melrario.android;

import android.os.Environment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The socket is held in a field so that cancelClient and its timer thread can close the same
 * connection that run is reading from.
 */
public class SocketClientTask extends Thread {

	String dstAddress;
	int dstPort;
	String objectId;
	/**
	 * run requests asset indices 0 to multifiles-1, so paths and uniqueIDs must have at least
	 * multifiles entries each; videoDurations may be null.
	 */
	int multifiles;
	public static final int COMMAND_BUFFER_SIZE_BYTES = 1024;
	MainActivity mainActivity = null;
	String[] uniqueIDs;
	String[] paths;
    /**
     * Holds the text of the last reply frame, or a description of the exception that ended run.
     */
    String response = "";
	Socket socket = null;
    Transport transport = null;
    int[] chunkSizes;
    int[] videoDurations;

    /**
     * The arrays are stored as given, so the caller and this thread share them.
     */
    SocketClientTask(String addr, int port, String ObjectId, String[] empty, int multi, MainActivity ma, String[] ids, Transport tt, int[] chunks, int[] durations) {
        dstAddress = addr;
        dstPort = port;
        objectId = ObjectId;
        mainActivity = ma;
        uniqueIDs = ids;
        paths = empty;
        multifiles = multi;
        transport = tt;
        chunkSizes = chunks;
        videoDurations = durations;
    }

    @Override
    public void run() {
        socket = null;
        boolean errorFound = false;
        try {
            try {
                socket = new Socket();
                // The parameter is in seconds, so a value of 10 gives 10000 ms, used both as the
                // read timeout and as the connect timeout.
                int timeOutMS = mainActivity.myLoc.PARAMETER_CLIENT_CONNECT_TO_SERVER_TIMEOUT * 1000;
                socket.setSoTimeout(timeOutMS);
                socket.connect(new InetSocketAddress(dstAddress, dstPort), timeOutMS);
            }
            catch (UnknownHostException uhe) {
                errorFound = true;
                System.out.println("SocketClientTask:: problem creating socket: uhe !!!!");
            }
            catch (IOException ioe) {
                errorFound = true;
                System.out.println("SocketClientTask:: problem creating socket: ioe !!!!");
            }
            catch (Exception e) {
                errorFound = true;
                System.out.println("SocketClientTask:: problem creating socket: ee !!!!");
            }

            // Any connect failure hands the whole download to Transport and returns; the finally
            // block below still closes the unconnected socket.
            if (errorFound || null == socket) {
                System.out.println("SocketClientTask:: problem creating socket!!!!");
                if (mainActivity.transferStatusView != null) { mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_AWS); }
                transport.downloadPhotoS3Smart(objectId, paths, multifiles, chunkSizes, videoDurations, false, null);
                return;
            }
            else {
                // Once connected, the read timeout switches to the no-response parameter, so a
                // server that stops answering raises SocketTimeoutException in the reads below.
                int readTimeOutMS = mainActivity.myLoc.PARAMETER_CLIENT_NO_RESPONSE_TIMEOUT * 1000;
                socket.setSoTimeout(readTimeOutMS);
            }

            if (mainActivity.transferStatusView != null) { mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_SOCKET); }
            
        	OutputStream outputStream = socket.getOutputStream();
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(COMMAND_BUFFER_SIZE_BYTES);

        	InputStream inputStream = null;
        	int responseCheckStart = 0;
        	boolean serverToldUsToShutDown = false;

        	// The counter lives on MainActivity and is reset for each run; it is what gets
        	// reported to Parse at the end.
        	mainActivity.numReceivedOnTransfer = 0;
            for (int f = 0; f < multifiles; f++) {
                // Cancellation is checked once per file, before the request goes out; sending SHUT
                // and closing the socket ends the transfer.
                if (mainActivity.cancelClient) {
                    String cmdToSend = "CMD:SHUT\n" + "\0";
                    sendCommandToOutputStream(cmdToSend, outputStream);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "sc1", "");
                    break;
                } else {
                    // For example, object "abc" and index 2 give
                    // "CMD:GET\nOBJID:abc\nASSETID:2\n\0", which sendCommandToOutputStream pads
                    // with zero bytes to 1024.
                    String cmdToSend = "CMD:GET\n" + "OBJID:" + objectId + "\nASSETID:" + f +"\n" + "\0";
                    sendCommandToOutputStream(cmdToSend, outputStream);
                    inputStream = socket.getInputStream();

                    // A fresh buffer per file keeps one reply's text from being appended to the
                    // previous one.
                    byteArrayOutputStream = new ByteArrayOutputStream(COMMAND_BUFFER_SIZE_BYTES);
                    byte[] byteBuffer = new byte[COMMAND_BUFFER_SIZE_BYTES];
                    int bytesRead = 0;

                    try {
                        // The reply is one whole 1024-byte frame, read until it is complete; the
                        // file bytes that follow are read later from the same stream by stream().
                        bytesRead = inputStream.read(byteBuffer, 0, byteBuffer.length);
                        int moreBytesRead;
                        while (bytesRead > 0 && bytesRead < byteBuffer.length
                                && (moreBytesRead = inputStream.read(byteBuffer, bytesRead, byteBuffer.length - bytesRead)) > 0) {
                            bytesRead += moreBytesRead;
                        }
                    } catch (SocketTimeoutException toe) {
                        System.out.println("Client: Timeout exception: server never responded to our cmd request.");
                        mainActivity.removefromGallery(uniqueIDs[f]);
                        break;
                    }

                    if (bytesRead > 0) {
                        byteArrayOutputStream.write(byteBuffer, 0, bytesRead);
                        // The decoded text still carries the frame's trailing zero padding; the
                        // indexOf searches below are not affected by it.
                        response = byteArrayOutputStream.toString("UTF-8");
                        responseCheckStart = response.indexOf("CMD:");

                        // The command word runs from just after "CMD:" to the next newline, e.g.
                        // "CMD:OK\nSIZE:5000\n" gives "OK". A reply with no "CMD:" or no newline
                        // after it is handled like an empty reply.
                        int cmdEnd = responseCheckStart < 0 ? -1 : response.indexOf('\n', responseCheckStart);
                        if (cmdEnd < 0) {
                            System.out.println("Client: Server reply has no command.");
                            mainActivity.removefromGallery(uniqueIDs[f]);
                            break;
                        }
                        cmdToSend = response.substring(responseCheckStart + "CMD:".length(), cmdEnd);

                        // A KO reply skips downloadComplete for that file, so its gallery entry is
                        // neither confirmed nor removed here.
                        if (cmdToSend.equals("KO")) { //server could not fulfill the request; move on to the next file
                            continue;
                        }

                        // The flag makes the code after the loop skip its own SHUT and show the
                        // canceled-by-server status.
                        if (cmdToSend.equals("SHUT")) {
                            serverToldUsToShutDown = true;
                            break;
                        }
                    } else { //failed to get a response from the server
                        System.out.println("Client: Server sent back empty buffer.");
                        mainActivity.removefromGallery(uniqueIDs[f]);
                        break;
                    }

                    // A command word other than OK, KO or SHUT falls through with nothing done for
                    // this file, and the loop goes on to the next index.
                    if (cmdToSend.equals("OK")) {
                        responseCheckStart = response.indexOf("SIZE:");
                        int sizeEnd = responseCheckStart < 0 ? -1 : response.indexOf('\n', responseCheckStart);
                        if (sizeEnd < 0) {
                            System.out.println("Client: Server reply has no size.");
                            mainActivity.removefromGallery(uniqueIDs[f]);
                            break;
                        }
                        // For example, "SIZE:5000\n" gives 5000, the number of bytes stream is
                        // asked to copy.
                        int fileLength = Integer.valueOf(response.substring(responseCheckStart + "SIZE:".length(), sizeEnd));
                        boolean problemTransferring = false;
                        String sDownloadFullPath = "";
                        long numBytesTransferred = 0;

                        try {
                            String extr = Environment.getExternalStorageDirectory().toString();
                            File mFolder = new File(extr + "/MelraRio");
                            if (!mFolder.exists()) {
                                // If the folder cannot be created, opening the file below fails
                                // with FileNotFoundException, which is caught as a transfer
                                // problem.
                                mFolder.mkdir();
                            }

                            // The name joins the object id and the given path, e.g. "abc" and
                            // "img.jpg" give MelraRio/abc-img.jpg.
                            File downloadFile = new File(mFolder.getAbsolutePath(), objectId+"-"+paths[f]);
                            // Canonical paths are compared, so a name taken from paths[f]
                            // containing ".." or a symlink cannot place the file outside the
                            // MelraRio folder.
                            if (!isInsideFolder(mFolder, downloadFile)) {
                                problemTransferring = true;
                                throw new IOException("Download path outside of " + mFolder.getAbsolutePath());
                            }
                            sDownloadFullPath = downloadFile.getAbsolutePath();

                            // The stream is closed in the finally block, so the file handle is
                            // released even when stream throws.
                            FileOutputStream fos = new FileOutputStream(sDownloadFullPath);
                            try {
                                numBytesTransferred = stream(inputStream, fos, fileLength);
                                fos.flush();
                            } finally {
                                if (null != fos) {
                                    fos.close();
                                }
                            }

                            // A short count means cancellation or the end of the socket stream
                            // stopped the copy, and the partial file is deleted.
                            if (numBytesTransferred < fileLength) {
                                problemTransferring = true;
                                File fdelete = new File(sDownloadFullPath);
                                fdelete.delete();
                            }
                        }
                        catch (FileNotFoundException fnfe) {
                            problemTransferring = true;
                            fnfe.printStackTrace();
                        }
                        catch (Exception e) {
                            problemTransferring = true;
                            e.printStackTrace();
                        }

                        int mediaTypeThisDownload = 0;
                        if (mainActivity.transferStatusView!=null) { mediaTypeThisDownload = mainActivity.transferStatusView.getMediaType(); }

                        // cancelClient sets the shared flag, so the next iteration sends SHUT and
                        // leaves the loop; the failure is still reported through downloadComplete.
                        if (problemTransferring) {
                            cancelClient();
                            mainActivity.downloadComplete(sDownloadFullPath, uniqueIDs[f], false, mediaTypeThisDownload);
                        } else {
                            mainActivity.downloadComplete(sDownloadFullPath, uniqueIDs[f], true, mediaTypeThisDownload);
                            mainActivity.numReceivedOnTransfer++;
                            // Sizes are added in whole KB with truncation per file, e.g. 5000
                            // bytes adds 4.
                            mainActivity.totalFileSizeReceivedKB += (numBytesTransferred / 1024);
                            if (null != videoDurations) {
                                mainActivity.totalVideoDurationSeconds += videoDurations[f];
                            }

                            updateTransferStatusBar(multifiles, sDownloadFullPath);
                        }
                    }
                }
            } //end for each file

            mainActivity.appG.thumbnailForDownload = null;

            if (serverToldUsToShutDown) {
                if (mainActivity.transferStatusView != null) { mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_CANCELED_BY_SERVER, TransferStatusView.TRANSMISSION_TYPE_SOCKET); }
            } else {
                // This SHUT carries the object id and tells the server the client has finished or
                // stopped.
                String cmdToSend = "CMD:SHUT\n" + "OBJID:" + this.objectId + "\0";
                sendCommandToOutputStream(cmdToSend, outputStream);
            }
            
        	// The totals are read from MainActivity, so the size and duration include whatever
        	// those fields held before this run.
        	updateParseWithNumReceived(objectId, mainActivity.numReceivedOnTransfer, mainActivity.totalFileSizeReceivedKB, mainActivity.totalVideoDurationSeconds);

            if (mainActivity.transferStatusView != null) {
                mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_COMPLETE, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
				transport.removeTransferStatusView(Transport.AUTO_REMOVE_STATUS_DELAY_MILLIS, "sc2", "");
			}
                
        }
        catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            response = "UnknownHostException: " + uhe.toString();
        }
        catch (IOException ioe) {
        	ioe.printStackTrace();
            response = "IOException: " + ioe.toString();
        }
        finally {
	        if (socket != null) {
	        	try {
	                socket.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
        }
    }

    /**
     * Copies in 16 KB chunks until at least expectedTransferLength bytes are written, the stream
     * ends, or cancelClient is set. It returns the number of bytes written, which run compares
     * with the expected size.
     */
    public long stream(InputStream is, OutputStream os, long expectedTransferLength) throws IOException {
    	long bytes = 0;
        int nRead;
        byte[] data = new byte[16384];
        double percentToShow = 0.0;
        int thisPhotoIdx = 0;
        
        try {
        	try {
        		// The photo index is read once, so all progress updates for this file go to the
        		// same slot.
        		if (mainActivity.transferStatusView != null) { thisPhotoIdx = mainActivity.transferStatusView.getCurrentPhotoForDisplayIdx(); }
        		while (false == mainActivity.cancelClient && (nRead = is.read(data, 0, data.length)) != -1) {
        			os.write(data, 0, nRead);
        			bytes = bytes + nRead;
        			// Progress is a fraction from 0 to 1, e.g. 8192 of 16384 bytes gives 0.5.
        			percentToShow = (float)bytes / expectedTransferLength;
        			mainActivity.updateProgressPercent((float)percentToShow, thisPhotoIdx);
        			if (bytes >= expectedTransferLength) { break; }
        		}
        	}
        	catch(IOException e) {    		
        		throw e;
        	}
        } finally {
        	// A failing flush is ignored so it cannot replace an exception thrown by the copy
        	// loop.
        	try { os.flush(); } catch (Exception f) { }
        }
        return bytes;
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symlinks. getCanonicalPath can throw
     * IOException, which propagates to run's catch and counts as a transfer problem.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // The separator is appended so a sibling folder sharing the prefix, such as "MelraRio2",
        // is not counted as inside.
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Runs on the download thread after each successful file. The redraw is posted to the UI
     * thread through runOnUiThread.
     */
    private void updateTransferStatusBar(int totalPhotosExpected, String downloadPath) {
    	try {
			if (mainActivity.transferStatusView!=null) {
				mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_RECEIVE_RECEIVING, TransferStatusView.TRANSMISSION_TYPE_SOCKET);
				mainActivity.transferStatusView.incrCurrentPhoto();
				
				// The thumbnail is built from the saved file, using the status view's current
				// media type.
				mainActivity.transferStatusView.setCurrentPhoto(mainActivity.utils.createTinyThumb(downloadPath, mainActivity.transferStatusView.getMediaType(), 3));
				
				mainActivity.runOnUiThread(new Runnable() {
		             public void run() { 
		            	 if (mainActivity.transferStatusView!=null) {            		 
		            		 mainActivity.transferStatusView.invalidate();
		            	 }
		             }
		        });
    		}
    	}
    	catch (Exception e) {
    		// Any display error is reported and swallowed, so a status view problem never stops
    		// the download.
    		mainActivity.utils.reportException(e, "SocketClientTask", "updateTransferStatusBar");
    	}
	}
    
    /**
     * Every command is padded with zero bytes to exactly COMMAND_BUFFER_SIZE_BYTES, the same fixed
     * frame size that run reads replies in. A command over 1024 UTF-8 bytes overruns the array;
     * the exception is swallowed and nothing is sent.
     */
    private void sendCommandToOutputStream(String cmdToSend, OutputStream os) {
    	try {
	    	byte[] cmdBytes = cmdToSend.getBytes("UTF-8");
			byte msgFullCommand[] = new byte[COMMAND_BUFFER_SIZE_BYTES];
			for (int i = 0; i < cmdBytes.length; i++) {
				msgFullCommand[i] = cmdBytes[i];
			}

	        // Nothing is written when the socket is missing, unconnected or has its output shut
	        // down, and every send error is swallowed, so callers never learn whether a command
	        // went out.
	        if (null == socket || false==socket.isConnected() || socket.isOutputShutdown()) { return; }
        
			os.write(msgFullCommand); //send command to server
	        os.flush();
    	}
    	catch (Exception e) {
    	}
    }
    
    /**
     * Sets the shared flag that stops both stream's copy loop and run's per-file loop. It then
     * closes the socket and removes the status view from a timer thread two seconds later, which
     * leaves run time to send SHUT before the close.
     */
    public void cancelClient() {
    	try {
    		System.out.println("SocketServerThread::cancelClient");
    		if (mainActivity.transferStatusView!=null) { mainActivity.transferStatusView.setStatus(TransferStatusView.STATUS_CANCELING, TransferStatusView.TRANSMISSION_TYPE_SOCKET); }
    		mainActivity.cancelClient = true;
            Timer timer;
            if (null!=socket) {
            	timer = new Timer();
            	timer.schedule(new TimerTask() {
								public void run() {
						    		try {    			
										if (null!=socket) { 
											socket.close(); 
										}
										transport.removeTransferStatusView(0, "sc3", "");
									}
									catch (Exception e) { }
		    					}
							}, 2000L);  //delay socket close 2 seconds
								
            }
		}
		catch (Exception e) {
		}
	}
    
    /**
     * Looks up SendFoto rows by objectId in the background and writes the received count, method
     * and size into each match before saving it in the background. An error or an empty result
     * leaves the record unchanged.
     */
    private void updateParseWithNumReceived(String sendObjectId, int numReceived, long totalFileSizeKB, long sumVideoDurationSeconds) {
    	try {    		
	    	ParseQuery<ParseObject> queryForSend = ParseQuery.getQuery("SendFoto");
			queryForSend.whereEqualTo("objectId", sendObjectId);			
			queryForSend.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> fotos, ParseException e) {
					try {
						if (fotos == null || fotos.size() == 0 || e!=null) { return; }
						for (ParseObject foto : fotos) {					
							foto.put("photosreceived", numReceived);
							foto.put("xfermethod", "socket");	
							foto.put("totalfilesize", totalFileSizeKB);
							// Video duration is only stored when the sum is positive, so transfers
							// with no video leave that field untouched.
							if (sumVideoDurationSeconds>0) {
								foto.put("videodurationreceived", sumVideoDurationSeconds);
							}
							foto.saveInBackground();
						} 
					}
					catch(Exception f) { }
				}
			});	
		}
		catch (Exception e) { 
		}	
	}
	
}
