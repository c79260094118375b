package com.braredex.invitt;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class InvittClient extends JFrame {

    private static String[] invokingArguments = null;
    private static String invokingURL = null;


    private boolean tunnelEstablished = false;



    /**
        Processes invitt: URLs that carry invitee e-mail addresses (email1, lang1, ...),
        a licence location (license, path, server, protocol) or a command (command, port).
    */
    void processInvittURL(String url) {

        if(null!=url && url.length()>0 && url.toUpperCase().startsWith("INVITT:")) {

            String content = url.substring(url.indexOf('?')+1);
            String[] pieces = content.split("&");
            HashMap params = new HashMap();

            for(int i=0; null!=pieces && i<pieces.length; i++) {
                String piece = pieces[i];
                int equalsSignIndex = piece.indexOf('=');

                if(equalsSignIndex > 0) {
                    String key = piece.substring(0, equalsSignIndex);
                    String value = piece.substring(equalsSignIndex+1);

                    params.put(key.toLowerCase(), value);
                }
            }

	    if(null!=params.get("license")) {
		if(null!=invokingArguments) {
		    boolean stopProgramIfNo = false;

		    for(int i=0; !stopProgramIfNo && i<invokingArguments.length; i++) stopProgramIfNo = invokingArguments[i].equals(invokingURL);

		    processLicenseURL(params, stopProgramIfNo);
		}
	    } else if(null==params.get("command")) {
                JPanel container = getInviteePanelContainer();
                int maximumGuestsToProcess = getModel().getIntValue("MaximumGuests", 6);

                if(isLimitedEdition()) maximumGuestsToProcess = 1;

                for(int i=0; i<maximumGuestsToProcess; i++) {
                    String email = (String) params.get("email"+(i+1));
                    String lang = (String) params.get("lang"+(i+1));

                    if(null!=email && isValidEmail(email)) {
                        if(container.getComponentCount()==i) {
                            addInviteePanel(container, i);
                        }

                        JTextField emailField = (JTextField) getEmailEditorsArray().get(i);

                        emailField.setText(email);
                        emailField.setSelectionStart(0);
                        emailField.setSelectionEnd(0);
                    } else {
                        while(container.getComponentCount()>i && container.getComponentCount()>1) {
                            removeInviteePanel(container, i);
                        }

                        break;
                    }
                }

                if(isPROEdition() || isDownloadEdition()) {
                    String allowRemoteControl = (String) params.get("allowremotecontrol");

                    if(null!=allowRemoteControl && allowRemoteControl.length() > 0 && !"0".equals(allowRemoteControl) && !"no".equals(allowRemoteControl.toLowerCase()) && (isPROEdition() || isDownloadEdition())) {
                        getModel().setValue("ShareMouseAndKeyboard", "1");
                    }
                }

                adjustSize();
            } else {
                boolean noGUI = false;

                if(null!=invokingArguments) for(int i=0; !noGUI && i<invokingArguments.length; i++) noGUI = invokingArguments[i].equals(invokingURL);

                getModel().setValue("URLToProcess", null);
                getModel().setValue("ShowGUI", noGUI);
                displayTrayIcon(false);

                int port = 1350; // default port

                if(params.get("port") !=null)
                    port = Integer.parseInt((String)params.get("port"));

                try {
                    SocketManager manager = new SocketManager(port);
                    getModel().setValue("SocketManager", manager);
                    manager.start(new String[0]);
                } catch(IOException ioe) {
                }
            }
        }
    }


    private static class SocketReadThread extends Thread {
        private boolean debug;
        private boolean shutdown;
        private Socket connection;
        private java.io.BufferedReader connectionReader;
        private SocketManager manager;
        private int eventCode;
        private boolean listening;

        final private InvittClient client;

        public SocketReadThread(InvittClient client, Socket connection, SocketManager manager) {
            this.client = client;
            debug = false;
            shutdown = false;
            eventCode = -1;
            listening = false;
            this.manager = manager;
            this.connection = connection;
        }

        private void setReaders() throws IOException {
            java.io.InputStreamReader cis = new java.io.InputStreamReader(connection.getInputStream());
            connectionReader = new java.io.BufferedReader(cis);
            log("Readers set");
        }

        private String readLine() throws IOException {
            log("Reading from socket...");
            log("Connection value: " + connection);
            String newLine = connectionReader.readLine();
            log(newLine);
            return newLine;
        }

        public void newTask(Task task) {
            SocketTaskThread newThread = new SocketTaskThread(client, connection);
            log("New task: " + task.getTask());
            newThread.specifyTask(task);
            newThread.start();
        }

        public void quit() {
            try {
                connectionReader.close();
                connection.close();
                if (shutdown) {
                    manager.shutdown();
                }
            } catch(IOException ioe) {
                log("Shutdown in ServerReadThread() failed");
                ioe.printStackTrace();
            }
        }

        public void writeLine(String s) throws IOException {
            log("Sending immediate message: " + s);
            java.io.PrintWriter connectionWriter = new java.io.PrintWriter(connection.getOutputStream());
            connectionWriter.println(s);
            connectionWriter.flush();
        }

        public boolean isListening() {
            return listening;
        }

        public int getListeningCode() {
            return eventCode;
        }

        public void run() {
            try {
                setReaders();
                writeLine("Invitt is ready.");
                while(true) {
                    String readLine = readLine();
                    if(null==readLine) {
                        break;
                    }
                    Task task = client.new Task(readLine.toUpperCase());
                    if("SHUTDOWN".equalsIgnoreCase(task.getTask())) {
                        log("Shutdown message received!");
                        client.doStop();
                        writeLine("QUIT");
                        shutdown = true;
                        break;
                    } else if("QUIT".equalsIgnoreCase(task.getTask())) {
                        log("Quit message received!");
                        writeLine("QUIT");
                        break;
                    } else if("START LISTEN".equalsIgnoreCase(task.getTask())) {
                        log("Start listen received...");
                        eventCode = task.getCode();
                        if (!listening) {
                            listening = true;
                            newTask(client.new Task(task.getCode(), "EVENT 200 STARTED LISTENING"));
                        } else {
                            newTask(client.new Task(task.getCode(), "EVENT 300 ALREADY LISTENING"));
                        }
                    } else if("STOP LISTEN".equalsIgnoreCase(task.getTask())) {
                        log("Stop listen received...");
                        eventCode = task.getCode();
                        if (listening) {
                            listening = false;
                            newTask(client.new Task(task.getCode(), "EVENT 200 STOPPED LISTENING"));
                        } else {
                            newTask(client.new Task(task.getCode(), "EVENT 300 NOT CURRENTLY LISTENING"));
                        }
                    } else if (!"".equals(task.getTask())) {
                        newTask(task);
                    }
                }
            } catch(IOException ioe) {
                log("IOException in run() ServerReadThread " + ioe.getMessage());
                ioe.printStackTrace();
            } finally {
                quit();
            }
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }
    }

    private class Task {
        private boolean debug;
        private int code;
        private String task;

        public Task(String task) {
            debug = false;
            code = -1;
            log("New task created");
            int breakPoint = task.indexOf(':');
            if (breakPoint >= 0) {
                String preface = task.substring(0, breakPoint);
                if(isNumerical(preface)) {
                    code = Integer.parseInt(preface);
                    log("Code: " + code);
                }
                this.task = task.substring(breakPoint + 1).trim();
                log("Task: " + this.task);
            } else {
                this.task = task;
                log("Task: " + this.task);
            }
        }

        public Task(int code, String task) {
            this.code = code;
            this.task = task;
        }

        public String getTask() {
            return task;
        }

        public int getCode() {
            return code;
        }

        private boolean isNumerical(String test) {
            try {
                Integer.parseInt(test);
            } catch(NumberFormatException nfe) {
                return false;
            }
            return true;
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }
    }

    private static class SocketTaskThread extends Thread {
        private boolean debug;
        private Socket connection;
        private java.io.PrintWriter connectionWriter;
        private int code;
        private String task;
        final private InvittClient client;

        public SocketTaskThread(InvittClient client, Socket connection) {
            this.client = client;
            debug = false;
            code = -1;
            this.connection = connection;
        }

        public void specifyTask(Task task) {
            int tempCode = task.getCode();
            if (tempCode != -1) {
                code = tempCode;
            }
            this.task = task.getTask();
        }

        private void writeAnswer(String answer) throws SocketException {
            if (null!=answer) {
                String lines[] = answer.split("\n");
                for (int i=0; i < lines.length; i++) {
                    String part = lines[i].trim();
                    if (!"".equals(part)) {
                        writeLine(part);
                    }
                }
            } else {
                writeLine(answer);
            }
        }

        private void executeTask() throws SocketException {
            if(task.startsWith("CONNECT")) {
                    String url = client.getModel().getStringValue("InvittConnectionURL");
                    if(null!=url && !"".equals(url.trim())) {
                        writeAnswer("300 ALREADY CONNECTED");
                    } else {
                        String email = task.substring("CONNECT".length()).trim();
                        if (client.isValidEmail(email)) {
                            String language = (String) client.getModel().getValue("InviteLanguage");
                            String emails[] = { email };
                            String languages[] = { language };
                            client.doConnect(client.getModel().getBooleanValue("ShareMouseAndKeyboard"), emails, languages);
                            if(client.tunnelEstablished) {
                            writeAnswer("200 CONNECT OK");
                            } else {
                            writeAnswer("400 UNABLE TO CONNECT. INVALID LICENCE OR UNABLE TO REACH OUR SERVERS.");
                            }
                        } else {
                            writeAnswer("400 VALID EMAIL MISSING");
                        }
                    }
            } else if("DISCONNECT".equals(task)) {
                String url = client.getModel().getStringValue("InvittConnectionURL");
                if(null == url || "".equals(url.trim())) {
                    writeAnswer("300 NO ACTIVE CONNECTIONS");
                } else {
                    client.doStop();
                    url = client.getModel().getStringValue("InvittConnectionURL");
                    if(null != url && !"".equals(url.trim())) {
                        writeAnswer("400 DISCONNECT FAILED");
                    } else {
                        writeAnswer("200 DISCONNECT OK");
                    }
                }
            } else if("GET LINK".equals(task)) {
                String message = queryModel("LINK", "InvittConnectionURL");
                writeAnswer(message);
            } else if("GET ID".equals(task)) {
                String message = queryModel("ID", "InvittConnectionID");
                writeAnswer(message);
            } else if("GET PASSWORD".equals(task)) {
                String message = queryModel("PASSWORD", "InvittConnectionPassword");
                writeAnswer(message);
            } else if(task.startsWith("GET LANGUAGE")) {
                String message = queryModel("LANGUAGE", "InviteLanguage");
                writeAnswer(message);
            } else if(task.startsWith("SET LANGUAGE")) {
                String language = task.substring("SET LANGUAGE".length());
                client.getModel().setValue("InviteLanguage", language.trim());
                writeAnswer("200 LANGUAGE SET");
            } else if("GET SHARING".equals(task)) {
                boolean shared = client.getModel().getBooleanValue("ShareMouseAndKeyboard");
                String answerBasis = "200 KEYBOARD AND MOUSE";
                if (shared) {
                    writeAnswer(answerBasis + " ENABLED");
                } else {
                    writeAnswer(answerBasis + " DISABLED");
                }
            } else if("ENABLE SHARING".equals(task)) {
                if(client.getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
                    writeAnswer("300 SHARING IS NOT SUPPORTED");
                } else {
                    client.getModel().setValue("ShareMouseAndKeyboard", true);
                    writeAnswer("200 SHARING ENABLED");
                }
            } else if("DISABLE SHARING".equals(task)) {
                client.getModel().setValue("ShareMouseAndKeyboard", false);
                writeAnswer("200 SHARING DISABLED");
            } else if(task.startsWith("EVENT")) {
                String event = task.substring("EVENT".length());
                writeAnswer(event.trim());
            } else {
                writeAnswer("400 COMMAND (" + task + ") UNKNOWN");
            }
        }

        private String queryModel(String elementDesc, String element) {
            String answer = client.getModel().getStringValue(element);
            if(null!=answer && !"".equals(answer)) {
                answer = "200 " + answer;
            } else {
                answer = "400 NO " + elementDesc + " AVAILABLE";
            }
            return answer;
        }

        private void writeLine(String s) throws SocketException {
            if (code != -1) {
                s = code + ": " + s;
            }
            if (!connection.isClosed()) {
                connectionWriter.println(s);
                connectionWriter.flush();
            } else {
                throw new SocketException("Connection has been lost.");
            }
        }

        private void setWriter() throws IOException {
            connectionWriter = new java.io.PrintWriter(connection.getOutputStream());
            log("Writer set");
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }

        public void run() {
            try {
                setWriter();
                executeTask();
            } catch(SocketException se) {
                log("SocketException in ServerTaskThread: " + se.getMessage());
            } catch(IOException ioe) {
                log("IOException in run() ServerTaskThread");
                ioe.getMessage();
            }
        }
    }

    private class SocketManager {
        private boolean debug;
        private boolean active;
        private ServerSocket ssocket;
        private java.util.ArrayList clients;

        public SocketManager(int port) throws IOException {
            debug = false;
            active = true;
            clients = new java.util.ArrayList();
            ssocket = new ServerSocket();
            ssocket.setSoTimeout(5000);
            // Bind to the loopback address so that only connections from
            // localhost are accepted and not over a network
            SocketAddress address = new InetSocketAddress("127.0.0.1", port);
            ssocket.bind(address);
            log("Constructor initiated...");
        }

        public Socket listenForClient() throws IOException {
            log("Listening for accept...");
            return ssocket.accept();
        }

        public void newClient(SocketReadThread t) {
            log("Adding new client...");
            clients.add(t);
        }

        public void listClients() {
            int i=0;
            if(clients.size() != 0) {
                do {
                    SocketReadThread st = (SocketReadThread)clients.get(i);
                    if (st.isAlive()) {
                        i++;
                    } else {
                        st.quit();
                        clients.remove(i);
                    }
                } while(i < clients.size());
                log("Number of clients connected: " + clients.size());
            }
        }

        private void notifyShutdown() {
            int i = 0;
            do {
                SocketReadThread st = (SocketReadThread)clients.get(i);
                log("Thread found!");
                if (st.isAlive()) {
                    log("Shutting down thread");
                    try {
                        st.writeLine("QUIT");
                    } catch (IOException ioe) {
                        log("IOException occured while notifying clients of shutdown.");
                    }
                    i++;
                } else {
                    clients.remove(i);
                }
            } while(i < clients.size());
        }

        public void notifyEvent(String event) {
            int i=0;
            while (i < clients.size()) {
                SocketReadThread st = (SocketReadThread)clients.get(i);
                log("Thread found!");
                if (st.isAlive() && st.isListening()) {
                    Task eventTask = new Task(st.getListeningCode(), "EVENT " + event);
                    st.newTask(eventTask);
                    i++;
                } else {
                    clients.remove(i);
                }
            }
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + " SocketManager " + ": " + s);
        }

        public boolean isActive() {
            return active;
        }

        public void shutdown() {
            active = false;
        }

        public void start(String[] args) {
            try {
                do {
                    try {
                        Socket newClient = listenForClient();
                        SocketReadThread newThread = new SocketReadThread(InvittClient.this, newClient, this);
                        newThread.start();
                        newClient(newThread);
                    } catch(IOException ioe) {
                        // suppress exceptions
                    }
                    listClients();
                } while(isActive());
                notifyShutdown();
                log("Shutting down SocketManager");
            } catch(Exception ee) {
            }
            log("Shutting down Invitt...");
            doExit();
        }
    }

    private void flashWindow() {
        // Flash taskbar window
        try {
            WindowsTrayIcon.flashWindow(this);
        } catch(TrayIconException te) {
            getLogger().warning("Flash window not supprted.");
            getLogger().warning("Are you running windows 95?");
        }
    }

  private void processLicenseURL(HashMap params, boolean stopProgramIfNo) {
		toFront();
		String path = (String) params.get("path");

		if(null!=path) {
			String server = (String) params.get("server");
			String protocol = (String) params.get("protocol");
			URL url;

			if(null==server) server = "dist.vendor.example";
			if(null==protocol) protocol = "http";

			String newLicenseURL = protocol+"://"+server+path;

			try {
				url = new URL(newLicenseURL);

				InputStream instream = url.openStream();
				InvittProperties props = new InvittProperties();

				props.load(instream);
				instream.close();

				long licenceKey = props.getProperty("InvittLicenceKey", 0L);
				long magicNumber = props.getProperty("LicenceMagicNumber", 0L);
				String ownerName = props.getProperty("InvittUsername");
				String ownerEmail = props.getProperty("LocalUserEmail");
				String clientEdition = props.getProperty("InvittClientEdition");
				boolean newLicenseIsValid = licenceIsValid(licenceKey, magicNumber, ownerName, ownerEmail, clientEdition);
				int answer = -1;

								flashWindow();

				if(newLicenseIsValid) {
										JPanel propsInfoString = createPropertiesInfo(props);

										JOptionPane.setRootFrame(this);
										String[] options = { Messages.getString("YES"), Messages.getString("NO") };
										answer = JOptionPane.showOptionDialog(this, propsInfoString , Messages.getString("LicenceImport.IMPORT_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

										if(answer == JOptionPane.OK_OPTION) {
											props.mergePropertiesWithModel(getModel());

									DialogThread dialog = new DialogThread(this, Messages.getString("LicenceImport.UPDATING"), Messages.getString("LicenceImport.BE_PATIENT_PHRASE"), UIManager.getIcon("OptionPane.informationIcon"));

									dialog.start();
											prepareExit();
								}

								if(answer == JOptionPane.NO_OPTION && stopProgramIfNo)
										doExit();
				} else {
					JOptionPane.showMessageDialog(this, Messages.getString("LicenceImport.CORRUPT_LICENCE_PHRASE"), Messages.getString("LicenceImport.CORRUPT_LICENCE_TITLE"), JOptionPane.ERROR_MESSAGE);
				}

								if(answer==JOptionPane.OK_OPTION)
										JarUpgrader.restartAndUpdateJarfileIfAvailable(InvittClient.class, invokingArguments);

			} catch(MalformedURLException e) {
			} catch(IOException e) {
			}
		}
	}

   private class DialogThread implements Runnable {
		Thread thread = null;
		JDialog dialog = null;

		public DialogThread(Frame owner, String title, String text, Icon iconImage) {
		dialog = new JDialog(owner, title, true);

		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setResizable(false);

		JPanel panel = new JPanel();
		JLabel icon = new JLabel();
		icon.setIcon(iconImage);

		JLabel textLabel = new JLabel(text);

		panel.add(icon);
		panel.add(textLabel);

		dialog.getContentPane().add(panel);
	    dialog.pack();
	    dialog.setLocationRelativeTo(null);
		}

		public void start() {
			thread = new Thread(this);
			thread.start();
		}

		public void run() {
			dialog.setVisible(true);
		}

		public void pack() {
			dialog.pack();
		}

		public void setVisible(boolean visible) {
			dialog.setVisible(visible);
		}

		public void stop() {
			thread.stop();
		}

		public void toFront() {
			dialog.toFront();
		}
	}

}
