package com.braredex.invitt;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.braredex.invitt.portforward.frontend.Proxy;
import com.braredex.invitt.portforward.frontend.ProxyHTTPCONNECT;
import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import javax.swing.JFrame;

public class InvittClient extends JFrame
{

  private static String          programDir         = "";

  private ListeningPortForwarder forwarder          = null;

  private InvittPopupMenu        trayPopupMenuItems = new InvittPopupMenu();


  private boolean startTightVNCServer(){

    boolean connected = false;

    try
    {
      setTightVNCRegistryProperties();

      getLogger().info("Starting tightvnc");

      String runTightVNCCMD = "invittvnc\\WinVNC.exe -run";

      if(programDir.length() > 0) {
          runTightVNCCMD = programDir + File.separator + runTightVNCCMD;
      }

      String message = runTightVNCCMD;
      getLogger().info(message);

      Process vncServer = Runtime.getRuntime().exec(runTightVNCCMD);
      getModel().setValue("VNCServerProcess", vncServer);

      connected = true;
    }
    catch (IOException e1)
    {
      getLogger().logp(Level.INFO,this.getClass().getName(),"startTightVNCServer(boolean)", "Exception while starting VNC", e1);

      doStop();

      if (showGUI())
      {
        SimpleMessageBox.show(InvittClient.this,Messages.getString("InvittClient.SCREEN_VIEWER"), Messages.getString("InvittClient.UNABLE_TO_START_SCREEN_VIEWER"));
      }
      connected = false;
    }
    return connected;
  }

  private Proxy configureProxy(ProxyConfig proxyConfig)
  {
    ProxyConfig[] proxiesConfig = new ProxyConfig[]
      { proxyConfig };
    return this.configureProxy(proxiesConfig);
  }


  private Proxy configureProxy(ProxyConfig[] proxiesConfig)
  {
    Proxy proxy = null;

    if (proxiesConfig != null && proxiesConfig.length > 0)
    {
      // Chain the proxies, each one tunnelling through the previous one
      for (int i = 0; i < proxiesConfig.length; i++)
      {
        ProxyHTTPCONNECT httpProxy = new ProxyHTTPCONNECT(proxiesConfig[i].getHost(), proxiesConfig[i].getPort());
        httpProxy.setUserPasswd(proxiesConfig[i].getUser(), proxiesConfig[i].getPassword());
        httpProxy.setUnderlyingProxy(proxy);
        proxy = httpProxy;
      }


    }
    return  proxy;
  }


  private void verifyLength(String[] proxyHosts, int proxies){
    if ( (proxies > 0) && ((proxyHosts == null) || proxyHosts.length < proxies) ){ // Make sure the config is coherent...
      throw new IllegalArgumentException(Messages.getString(
          "InvittClient.EXCEPTION_INVALID_PROXY_CONFIGURATION"));
    }
  }

  private void notifyClient(boolean fullAccess, String emailTo, String language) {
    getModel().getStringValue("InvittServerIPAddress");
    getModel().getStringValue("InvittServerPort");
    String nameFrom = getModel().getStringValue("InvittUsername");
    String emailFrom = getModel().getStringValue("LocalUserEmail");
    String password = null;

    if (fullAccess) {
      password = getModel().getStringValue("VNCServerFullPassword");
    } else {
      password = getModel().getStringValue("VNCServerViewOnlyPassword");
    }

    String locale = "no-NO";
    if ("English".equalsIgnoreCase(language) || "Engelsk".equalsIgnoreCase(language)) {
      locale = "en-EN";
    }

    forwarder.sendInviteRequest(emailTo, password, nameFrom, emailFrom, locale);
  }

  private boolean setUltraVNCRegistryProperties(boolean fullAccess){
    String endl = "\r\n";
    String portNumber = getModel().getStringValue("VNCServerPort");
    String portNumberHex = Integer.toString(Integer.parseInt(portNumber), 16);
    String genPass = RandomString.getRandomString(15);
    boolean useDriver = getModel().getBooleanValue("UseVNCMirrorDriver");

    // The same password is used for full and view-only access
    getModel().setValue("VNCServerFullPassword", genPass);
    getModel().setValue("VNCServerViewOnlyPassword", genPass);
    byte[] pass = encryptPassword(genPass);

    String hkeyCurrentUser = getUltraVNCRegistryCurrentUser(endl, portNumberHex, pass, fullAccess, useDriver);
    String hkeyLocalMachine = getUltraVNCRegistryLocalMachine(endl);
    String regText = "REGEDIT4" + endl + hkeyCurrentUser + endl + hkeyLocalMachine;

    return saveRegistryFile(regText);
  }

  private boolean setTightVNCRegistryProperties(){
    String endl = "\r\n";
    String portNumber = getModel().getStringValue("VNCServerPort");
    String portNumberHex = Integer.toString(Integer.parseInt(portNumber), 16);

    String genPass = RandomString.getRandomString(15);
    getModel().setValue("VNCServerFullPassword", genPass);
    byte[] encPass = encryptPassword(genPass);

    String genViewPass = RandomString.getRandomString(15);
    getModel().setValue("VNCServerViewOnlyPassword", genViewPass);

    boolean useDriver = getModel().getBooleanValue("UseVNCMirrorDriver");
    byte[] encViewPass = encryptPassword(genViewPass);

    String hkeyCurrentUser = getTightVNCRegistryCurrentUser(endl, portNumberHex, encPass, encViewPass, useDriver);
    String hkeyLocalMachine = getTightVNCRegistryLocalMachine(endl);
    String regText = "REGEDIT4" + endl + hkeyCurrentUser + hkeyLocalMachine;

    return saveRegistryFile(regText);
  }

  /**
   * Writes the registry text to a temporary file and imports it silently with regedit.
   */
  private boolean saveRegistryFile(String regText){
    boolean success = false;
    File file = null;

    try
    {
      file = File.createTempFile("invitt", "reg");
      file.deleteOnExit();
      FileWriter writer = new FileWriter(file);
      writer.write(regText);
      writer.close();
      success = true;
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
      success = false;
    }

    if(success){
      try
      {
        String filename = file.getCanonicalPath();
        Process regedit = Runtime.getRuntime().exec("regedit /s \"" + filename + "\"");
        int result = regedit.waitFor();
        if(result > 0){
          String unableToWrite = "Unable to write registry keys. Return value was: RESULT";
          unableToWrite = Messages.replace(unableToWrite, "RESULT", "" + result);
          getLogger().warning(unableToWrite);
          success = false;
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        success = false;
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        success = false;
      }
    }

    return success;
  }

  private String getUltraVNCRegistryCurrentUser(String eol, String portNumberHex, byte[] encPass, boolean fullView, boolean useDriver){
    // dword values are written with eight hex digits
    String leadingZeroes = "00000000";
    String portNumberHexRegString = leadingZeroes.substring(portNumberHex.length()) + portNumberHex;

    String hkeyCurrentUser = "[HKEY_CURRENT_USER\\Software\\Invitt]" + eol + eol
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\WinVNC3]" + eol
        + "\"FileTransferEnabled\"=dword:00000000" + eol
        + "\"FTUserImpersonation\"=dword:00000001" + eol
        + "\"BlankMonitorEnabled\"=dword:00000000" + eol
        + "\"CaptureAlphaBlending\"=dword:00000000" + eol
        + "\"BlackAlphaBlending\"=dword:00000000" + eol
        + "\"DefaultScale\"=dword:00000001" + eol
        + "\"UseDSMPlugin\"=dword:00000000" + eol
        + "\"DSMPlugin\"=hex:00,00,40,00,e0,29,48,00,fc,fd,12,00,00,00,00,00,00,00,00,00,37,\\" + eol
        + "  29,91,7c,99,2c,91,7c,03,00,00,00,8c,fd,12,00,00,00,00,00,00,00,00,00,f4,fd,\\" + eol
        + "  12,00,1c,fe,12,00,b7,2c,91,7c,b8,cb,03,00,e0,29,48,00,fc,fd,12,00,00,00,00,\\" + eol
        + "  00,8e,a0,80,7c,00,00,00,00,68,2f,3d,00,fc,fd,12,00,a5,a0,80,7c,18,00,00,00,\\" + eol
        + "  5c,a0,00,00,00,00,3d,00,f0,52,75,6e,6e,69,6e,67,00,fe,12,00,18,ee,90,7c,f0,\\" + eol
        + "  06,91,7c,ff,ff,ff,ff,c8,56,3d,00,00,00,00,00,00,00,00,00,00,00,00,00,00,ad,\\" + eol
        + "  44,00,00,00,00,00,68,11,46,00,00,e0,fd,7f,5c,fe,12,00,24,fe,12,00,00,00,00,\\" + eol
        + "  00,b0,ff,12,00,00,a6,44,00,40,65,46,00,ff,ff,ff,ff,44,ad,44,00,61,ad,44,00,\\" + eol
        + "  0b,00,00,00,8c,ad,44,00,0b,00,00,00,01,00,00,00,00,00,00,00,00,00,00,00,cc,\\" + eol
        + "  5a,40,00,a8,61,f0,50,b0,ff,12,00,b7,76,45,00,01,00,00,00,22,7c,43,00,c0,ff,\\" + eol
        + "  12,00,00,e0,fd,7f,29,b5,80,7c" + eol
        + "\"SocketConnect\"=dword:00000001" + eol
        + "\"HTTPConnect\"=dword:00000000" + eol
        + "\"XDMCPConnect\"=dword:00000000" + eol
        + "\"AutoPortSelect\"=dword:00000000" + eol
        + "\"PortNumber\"=dword:" + portNumberHexRegString + eol
        + "\"HTTPPortNumber\"=dword:000016a8" + eol
        + "\"InputsEnabled\"=dword:" + (fullView ? "00000001" : "00000000") + eol
        + "\"LocalInputsDisabled\"=dword:00000000" + eol
        + "\"IdleTimeout\"=dword:00000000" + eol
        + "\"QuerySetting\"=dword:00000002" + eol
        + "\"QueryTimeout\"=dword:0000000a" + eol
        + "\"QueryAccept\"=dword:00000000" + eol
        + "\"LockSetting\"=dword:00000000" + eol
        + "\"RemoveWallpaper\"=dword:00000000" + eol
        + "\"Password\"=hex:" + bytesToRegString(encPass) + eol
        + "\"TurboMode\"=dword:00000000" + eol
        + "\"PollUnderCursor\"=dword:00000001" + eol
        + "\"PollForeground\"=dword:00000001" + eol
        + "\"PollFullScreen\"=dword:00000001" + eol
        + "\"OnlyPollConsole\"=dword:00000000" + eol
        + "\"OnlyPollOnEvent\"=dword:00000000" + eol
        + "\"EnableDriver\"=dword:" + (useDriver ? "00000001" : "00000000") + eol
        + "\"EnableHook\"=dword:00000001" + eol
        + "\"EnableVirtual\"=dword:00000000" + eol + eol;

    return hkeyCurrentUser;
  }

  private String getTightVNCRegistryCurrentUser(String endl, String portNumberHex, byte[] encPass, byte[] encViewPass, boolean useDriver){
    String hkeyCurrentUser = "[HKEY_CURRENT_USER\\Software\\Invitt]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\VNCHooks]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\VNCHooks\\Application_Prefs]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\WinVNC3]" + endl
        + "\"SocketConnect\"=dword:00000001" + endl
        + "\"AutoPortSelect\"=dword:00000000" + endl
        + "\"PortNumber\"=dword:" + portNumberHex + endl
        + "\"HTTPPortNumber\"=dword:00001770" + endl
        + "\"InputsEnabled\"=dword:00000001" + endl
        + "\"LocalInputsDisabled\"=dword:00000000" + endl
        + "\"IdleTimeout\"=dword:00000000" + endl
        + "\"LocalInputsPriorityTime\"=dword:00000003" + endl
        + "\"QuerySetting\"=dword:00000002" + endl
        + "\"QueryTimeout\"=dword:0000001e" + endl
        + "\"QueryAccept\"=dword:00000000" + endl
        + "\"QueryAllowNoPass\"=dword:00000000" + endl
        + "\"LockSetting\"=dword:00000000" + endl
        + "\"RemoveWallpaper\"=dword:00000000" + endl
        + "\"EnableFileTransfers\"=dword:00000000" + endl
        + "\"Password\"=hex:" + bytesToRegString(encPass) + endl
        + "\"PasswordViewOnly\"=hex:" + bytesToRegString(encViewPass) + endl
        + "\"PollUnderCursor\"=dword:00000000" + endl
        + "\"PollForeground\"=dword:00000001" + endl
        + "\"PollFullScreen\"=dword:00000000" + endl
        + "\"OnlyPollConsole\"=dword:00000001" + endl
        + "\"OnlyPollOnEvent\"=dword:00000000" + endl
        + "\"PollingCycle\"=dword:0000012c" + endl
        + "\"DontSetHooks\"=dword:00000000" + endl
        + "\"DontUseDriver\"=dword:" + (useDriver ? "00000000" : "00000001") + endl
        + "\"LocalInputsPriority\"=dword:00000001" + endl;

    return hkeyCurrentUser;
  }

  private String getUltraVNCRegistryLocalMachine(String eol){
    String hkeyLocalMachine = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt]" + eol + eol
        + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt\\WinVNC3]" + eol
        + "\"DebugMode\"=dword:00000000" + eol
        + "\"DebugLevel\"=dword:00000000" + eol
        + "\"AllowLoopback\"=dword:00000001" + eol
        + "\"LoopbackOnly\"=dword:00000001" + eol
        + "\"DisableTrayIcon\"=dword:00000001" + eol
        + "\"MSLogonRequired\"=dword:00000000" + eol
        + "\"NewMSLogon\"=dword:00000000" + eol
        + "\"UseDSMPlugin\"=dword:00000000" + eol
        + "\"ConnectPriority\"=dword:00000001" + eol
        + "\"DSMPlugin\"=hex:00,00,40,00,e0,29,48,00,fc,fd,12,00,00,00,00,00,00,00,00,00,37,\\" + eol
        + "  29,91,7c,99,2c,91,7c,03,00,00,00,8c,fd,12,00,00,00,00,00,00,00,00,00,f4,fd,\\" + eol
        + "  12,00,1c,fe,12,00,b7,2c,91,7c,b8,cb,03,00,e0,29,48,00,fc,fd,12,00,00,00,00,\\" + eol
        + "  00,8e,a0,80,7c,00,00,00,00,68,2f,3d,00,fc,fd,12,00,a5,a0,80,7c,18,00,00,00,\\" + eol
        + "  5c,a0,00,00,00,00,3d,00,f0,52,75,6e,6e,69,6e,67,00,fe,12,00,18,ee,90,7c,f0,\\" + eol
        + "  06,91,7c,ff,ff,ff,ff,c8,56,3d,00,00,00,00,00,00,00,00,00,00,00,00,00,00,ad,\\" + eol
        + "  44,00,00,00,00,00,68,11,46,00,00,e0,fd,7f,5c,fe,12,00,24,fe,12,00,00,00,00,\\" + eol
        + "  00,b0,ff,12,00,00,a6,44,00,40,65,46,00,ff,ff,ff,ff,44,ad,44,00,61,ad,44,00,\\" + eol
        + "  0b,00,00,00,8c,ad,44,00,0b,00,00,00,01,00,00,00,00,00,00,00,00,00,00,00,cc,\\" + eol
        + "  5a,40,00,a8,61,f0,50,b0,ff,12,00,b7,76,45,00,01,00,00,00,22,7c,43,00,c0,ff,\\" + eol
        + "  12,00,00,e0,fd,7f,29,b5,80,7c" + eol + eol
        + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt\\WinVNC3\\Default]" + eol
        + "\"AllowShutdown\"=dword:00000000" + eol
        + "\"AllowProperties\"=dword:00000001" + eol
        + "\"AllowEditClients\"=dword:00000000" + eol;

    return hkeyLocalMachine;
  }

  private String getTightVNCRegistryLocalMachine(String endl){
    String hkeyLocalMachine = "[HKEY_LOCAL_MACHINE\\Software\\Invitt]" + endl
        + "[HKEY_LOCAL_MACHINE\\Software\\Invitt\\WinVNC3]" + endl
        + "\"DisableTrayIcon\"=dword:00000001" + endl
        + "\"AllowLoopback\"=dword:00000001" + endl
        + "\"AuthRequired\"=dword:00000001" + endl
        + "\"EnableHTTPDaemon\"=dword:00000000" + endl
        + "\"LoopbackOnly\"=dword:00000000" + endl;

    return hkeyLocalMachine;
  }

  /**
   * Formats the bytes as comma separated unsigned hex values for a registry file.
   */
  private String bytesToRegString(byte[] encPass){
    String str = "";
    for(int i = 0; encPass != null && i < encPass.length; i++){
      byte byteToShiftUp = encPass[i];
      int intToDisplay = 0;
      if(byteToShiftUp < 0){
        byteToShiftUp ^= 0xffffffff;
        intToDisplay = byteToShiftUp;
        intToDisplay ^= 0xff;
      }
      else{
        intToDisplay |= byteToShiftUp;
      }
      str = str + Integer.toString(intToDisplay, 16);
      if(i < encPass.length - 1){
        str = str + ",";
      }
    }
    return str;
  }

  /**
   * DES-encrypts the first eight bytes of the password, as VNC stores it.
   */
  private byte[] encryptPassword(String string){
    if(string == null){
      return new byte[0];
    }

    byte[] stringBytes = new byte[8];
    for(int i = 0; i < stringBytes.length; i++){
      if(string.getBytes().length > i){
        stringBytes[i] = string.getBytes()[i];
      }
    }

    byte[] pw = new byte[8];
    // VNC password key (placeholder)
    byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};
    DesCipher des = new DesCipher(key);
    des.encrypt(stringBytes, 0, pw, 0);
    return pw;
  }

  public InvittStatus getStatus(){
    if(getModel().getValue("InvittStatus") == null) getModel().setChild("InvittStatus",new InvittStatus());
    return (InvittStatus)getModel().getValue("InvittStatus");
  }


  public LinkedList getEmailMRU(){
    LinkedList emailMRU = (LinkedList)getModel().getValue("EmailMRU");
    if(emailMRU == null){
      emailMRU = new LinkedList();
      getModel().setValue("EmailMRU",emailMRU);
    }
    return emailMRU;
  }

  public void setEmailMRU(LinkedList emailMRU){
    getModel().setValue("EmailMRU",emailMRU);
  }

  public String getInvittConnectionURL(){
    String url = getModel().getStringValue("InvittConnectionURL");
    if(url == null){
      url =  "";
      setInvittConnectionURL(url);
    }

    return url;
  }


  public void setInvittConnectionURL(String invittConnectionURL){    
    getModel().setValue("InvittConnectionURL",invittConnectionURL);
  }


  private boolean isValidEmail(String email){
    boolean valid = false;
    if(email != null && email.length() > 0){
      int i = email.indexOf("@");
      if( i > 0 && email.indexOf(".",i) > 0 && !email.endsWith(".") ){
        valid = true;
      }
    }
    return valid;
  }

  public InvittPopupMenu getTrayPopupMenuItems(){
    return trayPopupMenuItems;
  }
  
  private void openInternalBrowser(String url){
    openInternalBrowser(url, null, null);
  }
  
  private void openInternalBrowser(String url, boolean setVisibleAfterClose){
    openInternalBrowser(url, null, null, setVisibleAfterClose);
  }

  private void openInternalBrowser(String url, String widthStr, String heightStr){
    openInternalBrowser(url, widthStr, heightStr, false);
  }
  
  private void openInternalBrowser(String url, String widthStr, String heightStr, boolean setVisibleAfterClose){
    openInternalBrowser(url, widthStr, heightStr, setVisibleAfterClose, null);
  }

  
  private void openInternalBrowser(String url, String widthStr, String heightStr, boolean setVisibleAfterClose, Component closingOptions){
    if(showGUI()){
      SimpleBrowser browser = null;
      browser = createInternalBrowser(url, widthStr, heightStr, setVisibleAfterClose, closingOptions);

      if(browser != null){
        browser.setModal(true);
        browser.setVisible(true);
        browser.toFront();
      }
    }
  }  


}
