/*
 * Sends one string to one client over a prepared server socket on a background thread. The caller
 * sets serverSocket and message before starting the thread, then polls the volatile done flag and
 * reads success. A null or empty message closes the socket without accepting and still counts as
 * success.
 */
package com.braredex.invitt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class StringPusher implements Runnable {
    public volatile boolean done = false;
    public volatile boolean success = false;
    public String message = null;
    public ServerSocket serverSocket = null;
    
    public void run() {
        Socket clientSocket = null;

        try {
            if (message != null && message.length() > 0) {
                // Blocks until a client connects; one connection is served and then the server
                // socket is closed.
                clientSocket = serverSocket.accept();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(clientSocket
                                .getOutputStream(), "UTF-8"));
                writer.write(message);
                writer.close();
                serverSocket.close();
            } else {
                serverSocket.close();
            }
            success = true;
        } catch (IOException e) {
            success = false;
            try {
                serverSocket.close();
                if (clientSocket != null)
                    clientSocket.close();
            } catch (IOException e1) { }
        } finally {
            // Set in finally so done becomes true on every exit path, including the failure
            // branch.
            done = true;
        }         
    }
}
