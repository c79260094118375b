/*
 * Holds the client's configuration as string key/value pairs and keeps it in step with a file and
 * with an application model. Built-in defaults sit in one static `Properties` shared by all
 * instances, and each instance chains its own `Properties` to those defaults, so lookups fall back
 * to them while `store` writes only the instance's own entries. `loadProperties` picks the user's
 * config file, first copying the program's installed copy if the user has none, and every setter
 * can write the whole set back to it. List values are kept as numbered keys plus a count key.
 * `createModel` and `mergePropertiesWithModel` push the values into the model, and
 * `derivePropertiesFromModel` pulls them back and saves.
 */
package com.braredex.invitt;

import com.braredex.invitt.model.InvittModelElement;
import com.braredex.invitt.model.InvittModelElementImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Property data for client/server. Default values for some properties are set at start up
 * in <tt>defaultProperties</tt>. However, only the personalized properties are saved (or loaded).
 */
public class InvittProperties {

    private static final boolean debugging = false;
    private static final String properties_default_filename = "invitt.cfg";
    /**
     * Path of the file that loads and saves use; stays null until `loadProperties` finds a user
     * config or `setFilename` is called, and while it is null `saveProperties` writes nothing.
     */
    private String properties_filename = null;
    /**
     * Default values used when a property is not set.
     */
    private static final Properties defaultProperties = new Properties();
    /**
     * Default directory of this property file; used as save/default location for any related files.
     */
    private static String defaultDirectory = "";
    /**
     * When specific properties are not yet set, the values are obtained from the default properties.
     */
    private Properties props = null;
    /**
     * Created lazily by `getLogger` unless `setLogger` installed one first.
     */
    private static Logger logger = null;
    /**
     * Indicates that defaults loaded.
     */
    private static boolean initialized = false;
    /**
     * Key names used in the file; each list key (proxy vectors, e-mail list, production servers)
     * is stored as key + "Count" plus key + index entries.
     */
    public static final String PROP_PortToForward = "VNCServerPort";
    public static final String PROP_InvittServerIP = "InvittServerIPAddress";
    public static final String PROP_InvittServerPort = "InvittServerPort";
    public static final String PROP_InvittOwnerEmail = "LocalUserEmail";
    /**
     * Most Recently Used e-mails for dropdown
     */
    public static final String PROP_EmailMRU = "EmailMRU";
    public static final String PROP_NumberOfProxiesToUse = "NumberOfProxiesToUse";
    /**
     * Proxy vectors.
     */
    public static final String PROP_ProxyHosts = "ProxyHosts";
    public static final String PROP_ProxyPorts = "ProxyPorts";
    public static final String PROP_ProxyUsers = "ProxyUsers";
    public static final String PROP_ProxyPasswords = "ProxyPasswords";
    public static final String PROP_InvittOwnerName = "InvittUsername";
    public static final String PROP_InvittInviteLanguage = "InviteLanguage";
    /**
     * Production servers.
     * Note this is a property array, such as <tt>ProdServers0</tt>
     */
    public static final String PROP_InvittProductionServers = "ProdServers";
    /**
     * Locale such as "sv_SE"; defaults to "en_EN".
     */
    public static final String PROP_Locale = "Locale";
    public static final String PROP_ShowGettingStartedAtStartup = "ShowGettingStartedAtStartup";
    public static final String PROP_GettingStartedDisplayedFirstTime = "GettingStartedDisplayedFirstTime";
    public static final String PROP_LicenceMagicNumber = "LicenceMagicNumber";
    public static final String PROP_InvittLicenceKey = "InvittLicenceKey";
    public static final String PROP_InvittClientEdition = "InvittClientEdition";
    /**
     * Whether a connection guide should be shown.
     */
    public static final String PROP_ShowConnectionGuide = "ShowConnectionGuide";
    public static final String PROP_RegistrationOptions = "RegistrationOptions";
    public static final String PROP_UseVNCMirrorDriver = "UseVNCMirrorDriver";
    public static final String PROP_DisableFeatureMouseAndKeyboard = "DisableFeatureMouseAndKeyboard";

    /**
     * Constructs and loads defaults.
     */
    public InvittProperties() {
        // Fills the static defaults the first time any instance is built; the instance's own table
        // is created on first use by `getProps`.
        init();
    }

    /**
     * Constructs with the properties of base as defaults.
     *
     * @param base
     */
    public InvittProperties(InvittProperties base) {
        // The defaults must be filled before the base's table is used, because that table chains
        // to them.
        init();
        // The base's table becomes this table's defaults, so a lookup checks this instance, then
        // the base's own entries, then the static defaults; saving writes only entries set on this
        // instance.
        props = new Properties(base.getProps());
    }

    /**
     * Initializes default properties.
     */
    private static void init() {

        // Runs once per class load; later calls leave existing default values untouched.
        if (!initialized) {
            defaultProperties.setProperty(PROP_PortToForward, "6200");

            defaultProperties.setProperty(PROP_InvittServerIP, "prod1.remote-host.example");

            defaultProperties.setProperty(PROP_InvittServerPort, "10100");

            defaultProperties.setProperty(PROP_Locale, "en_EN");
            initialized = true;
        }
    }

    /**
     * Returns only keys set on this instance, because `keySet` comes from the underlying
     * `Hashtable` and skips the chained defaults; it reads the field directly, so it needs a prior
     * get, set or load to have created the table.
     */
    public Collection keys() {
        return props.keySet();
    }

    /**
     * Resolves through the defaults chain, so an unset key can still yield a built-in value such
     * as the server port. A null key returns null.
     */
    public synchronized String getProperty(String key) {

        if (key != null) {
            return getProps().getProperty(key);
        } else {
            Exception e = new Exception();
            e.fillInStackTrace();
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            e.printStackTrace(pw);
            pw.close();
        }
        return null;
    }

    /**
     * Returns the property as an int, or defaultValue if it is missing or not a number.
     *
     * @param key
     * @return
     */
    public synchronized int getProperty(String key, int defaultValue) {
        // Any missing or unparsable value gives the fallback, e.g. "6200" returns 6200, while
        // "abc" or an unset key returns `defaultValue`.
        String value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Same rule as the int form but parses with `Long.parseLong`, so values beyond the int range
     * are accepted.
     */
    public synchronized long getProperty(String key, long defaultValue) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Writes the whole file immediately; use the three-argument form to batch changes before one
     * save.
     */
    public synchronized void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * A null key or null value changes nothing and triggers no save, so a null can never clear an
     * existing entry.
     */
    public synchronized void setProperty(String key, String value, boolean save) {

        if (key != null && value != null) {
            getProps().setProperty(key, value);
            if (save) {
                saveProperties();
            }
        }
    }

    /**
     * Creates the instance table on first use, chained to the static defaults, so every read and
     * write path sees the fallbacks.
     */
    private synchronized Properties getProps() {
        if (props == null) {
            props = new Properties(defaultProperties);
        }
        return props;
    }

    /**
     * Replaces the table as given; the new table keeps whatever defaults it was built with, if
     * any.
     */
    private void setProps(Properties properties) {
        props = properties;
    }

    /**
     * Also records `userHome` as the shared default directory, even when it is null or empty.
     */
    public synchronized boolean loadProperties(String programDir, String userHome) {
        defaultDirectory = userHome;

        String propFilename = null;

        // With no user home the filename is not chosen here, so an earlier value, e.g. from
        // `setFilename`, is used as is.
        if (userHome != null && userHome.length() > 0) {
            File userConfig = new File(userHome, properties_default_filename);
            // First run for this user: the installed config in `programDir` is copied into the
            // user home so later saves go to a writable per-user file.
            if (!userConfig.exists()) {
                File programConfig = new File(programDir, properties_default_filename);
                //Default installed one !
                copyFile(programConfig, userConfig);
            }

            // Checked again because the copy reports no errors; if it failed, the filename stays
            // as it was.
            if (userConfig.exists()) {
                try {
                    properties_filename = userConfig.getCanonicalPath();
                } catch (IOException ex) {
                    // This is a odd situation. The canonical path could not be obtained.
                }
            }
        }

        //need fallback!
        boolean loaded = false;
        // Without a filename (no user home, or no config could be put there) nothing is loaded.
        if (properties_filename != null) {
            // Any open or read failure leaves `loaded` false; entries read before a failure may
            // already be in the table.
            try {
                FileInputStream istream = new FileInputStream(properties_filename);
                loaded = load(istream);
            } catch (FileNotFoundException ex) {
            } catch (IOException ex) {
            }
        }
        return loaded;
    }

    //Move to copier
    public void copyFile(File sourceFile, File targetFile) {
        // Both streams are closed by the try-with-resources block, which also flushes the buffered
        // output into the target.
        try (BufferedInputStream oldFile = new BufferedInputStream(new FileInputStream(sourceFile));
            BufferedOutputStream newFile = new BufferedOutputStream(new FileOutputStream(targetFile))) {
            byte byteBuff[] = new byte[5000]; // buffer data from old file
            int read = 0; // loop through input stream

            // `read` returns -1 at end of stream, and never 0 with this non-empty buffer, so the
            // loop copies every byte.
            while ((read = oldFile.read(byteBuff)) > 0) // write contents to output stream
            {
                newFile.write(byteBuff, 0, read);
            }
            // Errors are swallowed, so the caller finds out only by checking whether the target
            // exists.
        } catch (java.io.FileNotFoundException f) {
        } catch (IOException ex) {
        }
    }

    /**
     * Entries from the stream are added to or overwrite the current table without clearing it, so
     * loading twice merges the two sources.
     */
    public boolean load(InputStream istream) throws IOException {
        // True is the only return value; failures surface as IOException.
        try {
            // The stream is always closed, even when loading throws.
            getProps().load(istream);
        } finally {
            istream.close();
        }
        return true;
    }

    /**
     * Writes the whole file; returns false when no filename is known or the write fails, without
     * telling the caller which.
     */
    public synchronized boolean saveProperties() {
        boolean saved = false;
        // Without a filename there is nowhere to save.
        if (properties_filename == null)
            return saved;
        // Truncates and rewrites the file with the instance's own entries only, so defaults that
        // were never set are not written.
        try (FileOutputStream ostream = new FileOutputStream(properties_filename)) {
            getProps().store(ostream, "Invitt properties");
            saved = true;
        } catch (FileNotFoundException ex) {
            //@todo: report to logger
        } catch (IOException ex) {
            //@todo: report to logger
        }
        return saved;
    }

    /**
     * Builds the package logger once, at WARNING level, writing to one appended file.
     */
    private static Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(InvittProperties.class.getPackage().getName());
            logger.setLevel(Level.WARNING);
            // Existing handlers are removed so output goes only to the file handler added below.
            Handler handlers[] = logger.getHandlers();
            for (int i = 0; handlers != null && i < handlers.length; i++) {
                logger.removeHandler(handlers[i]);
            }
            FileHandler handler;
            try {
                // The relative name resolves against the working directory; if the handler cannot
                // be created, the logger is left with no handlers.
                handler = new FileHandler("invitt.log", true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);

            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return logger;
    }

    /**
     * Setting a logger before the first `getLogger` call keeps it as is, with no handler changes.
     */
    public static void setLogger(Logger logger) {
        InvittProperties.logger = logger;
    }

    /**
     * Reads key.Count=size; for each i < size, the value of key+i is collected if set.
     *
     * @param key
     * @return
     */
    public synchronized String[] getPropertyArray(String key) {
        String[] strArray = null;
        // Returns null when the count is missing or empty; a non-numeric count throws
        // `NumberFormatException`.
        String countString = getProperty(key + "Count");
        if (countString != null && countString.length() != 0) {
            int count = Integer.parseInt(countString);
            ArrayList vec = new ArrayList();
            // Missing indexes are skipped, so later items shift down, e.g. Count=3 with only key0
            // and key2 set gives a two-item array.
            for (int i = 0; i < count; i++) {
                String value = getProperty(key + i);
                if (value != null) {
                    vec.add(value);
                }
            }
            strArray = new String[vec.size()];
            strArray = (String[]) vec.toArray(strArray);
        }
        return strArray;
    }

    public synchronized void setPropertyArray(String key, String[] values) {
        setPropertyArray(key, values, true);
    }

    /**
     * Creates key.Count + i, where values.length = count; for each item in values[] (size), a key+i = values[i] has been set. i < size.
     *
     * @param key
     * @param values
     */
    public synchronized void setPropertyArray(String key, String[] values, boolean save) {

        // A null or empty array changes nothing, so old entries cannot be cleared this way, though
        // a save still happens when requested.
        if (key != null && values != null && values.length > 0) {
            // Removes the previous list first so a shorter new list leaves no stale indexes; the
            // iterator covers only this instance's own keys, so list entries still coming through
            // the defaults chain are not removed.
            Iterator iter = getProps().keySet().iterator();
            String name;
            while (iter.hasNext()) {
                name = (String) iter.next();
                if (name.startsWith(key)) {
                    // Removes key + "Count" and anything else that starts with it.
                    if (name.startsWith(key + "Count")) {
                        iter.remove();
                    } else {
                        // Other keys with this prefix are removed only if the rest parses as an
                        // int other than -1, e.g. "ProxyHosts2" goes while "ProxyHostsX" stays.
                        String remains = name.substring(key.length());
                        int test = -1;
                        try {
                            test = Integer.parseInt(remains);
                        } catch (Exception e) {
                        }

                        if (test != -1) {
                            iter.remove();
                        }
                    }
                }
            }

            // Uses the saving setter, so the file is written here whatever `save` is; the items
            // below are then set without saving.
            setProperty(key + "Count", "" + values.length);
            for (int i = 0; i < values.length; i++) {
                setProperty(key + i, values[i], false);
            }
        }
        // With `save` true the file is written a second time, now including the items.
        if (save) {
            saveProperties();
        }
    }

    public synchronized void setProperty(String key, int i) {
        setProperty(key, "" + i);
    }

    /**
     * A key missing from the source yields null, which leaves this instance's value unchanged.
     */
    public synchronized void copyProp(InvittProperties tmpProps, String key) {
        setProperty(key, tmpProps.getProperty(key));
    }

    /**
     * A list missing from the source yields null, so the target list is left as it was.
     */
    public synchronized void copyPropArray(InvittProperties tmpProps, String key) {
        setPropertyArray(key, tmpProps.getPropertyArray(key));
    }

    /**
     * Loads the properties into the model and sets up listeners for saving the
     * changed values in the model into the properties.
     *
     * @param model
     */
    public void createModel(InvittModelElementImpl model) {

        // One listener handles every model element registered below.
        SavePropertiesListener saveListener = new SavePropertiesListener();
        saveListener.setPropsFileName(properties_filename);
        saveListener.setModel(model);
        // The listener stays deactivated while the model is filled from the properties and is
        // switched on only after the merge.
        saveListener.setActivated(false);

        InvittModelElementImpl m;
        m = model.setChild(PROP_EmailMRU);
        m.addListener(saveListener);
        m = model.setChild(PROP_GettingStartedDisplayedFirstTime);
        m.addListener(saveListener);
        // The model calls the edition "InvittEdition", while the file key is
        // `PROP_InvittClientEdition`; merge and derive map between the two.
        m = model.setChild("InvittEdition");
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittLicenceKey);
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittOwnerEmail);
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittOwnerName);
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittProductionServers);
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittServerIP);
        m.addListener(saveListener);
        m = model.setChild(PROP_InvittServerPort);
        m.addListener(saveListener);
        m = model.setChild(PROP_PortToForward);
        m.addListener(saveListener);
        m = model.setChild(PROP_LicenceMagicNumber);
        m.addListener(saveListener);
        m = model.setChild(PROP_Locale);
        m.addListener(saveListener);
        // The model keeps all proxy settings as one `ProxyConfig[]` under this name, built from
        // the four proxy lists.
        m = model.setChild("ProxiesConfiguration");
        m.addListener(saveListener);
        m = model.setChild(PROP_ShowConnectionGuide);
        m.addListener(saveListener);
        m = model.setChild(PROP_ShowGettingStartedAtStartup);
        m.addListener(saveListener);
        m = model.setChild(PROP_RegistrationOptions);
        m.addListener(saveListener);
        m = model.setChild(PROP_UseVNCMirrorDriver);
        m.addListener(saveListener);
        m = model.setChild(PROP_DisableFeatureMouseAndKeyboard);
        m.addListener(saveListener);

        // Must run after the children exist so the merged values land in them.
        mergePropertiesWithModel(model);

        saveListener.setActivated(true);
    }

    /**
     * Puts all properties in the corresponding model objects.
     * Note that this copies the properties without adding listeners.
     *
     * @param model
     */
    public void mergePropertiesWithModel(InvittModelElementImpl model) {

        // Lists are merged only when their count key exists, so the model keeps its current list
        // otherwise.
        String[] emails = getPropertyArray(PROP_EmailMRU);
        LinkedList emailMRUList;
        if (emails != null) {
            emailMRUList = new LinkedList(Arrays.asList(emails));
            model.mergeValue(PROP_EmailMRU, emailMRUList);
        }

        model.mergeValue(PROP_GettingStartedDisplayedFirstTime, getProperty(PROP_GettingStartedDisplayedFirstTime));
        // Reads the file key `InvittClientEdition` into the model's "InvittEdition".
        model.mergeValue("InvittEdition", getProperty(PROP_InvittClientEdition));
        model.mergeValue(PROP_InvittLicenceKey, getProperty(PROP_InvittLicenceKey));
        model.mergeValue(PROP_InvittOwnerEmail, getProperty(PROP_InvittOwnerEmail));
        model.mergeValue(PROP_InvittOwnerName, getProperty(PROP_InvittOwnerName));

        // Passed as a raw `String[]`, unlike the e-mail list, which goes in as a `LinkedList`.
        String[] prodServers = getPropertyArray(PROP_InvittProductionServers);
        if (prodServers != null) {
            model.mergeValue(PROP_InvittProductionServers, prodServers);
        }

        model.mergeValue(PROP_InvittServerIP, getProperty(PROP_InvittServerIP));
        model.mergeValue(PROP_InvittServerPort, getProperty(PROP_InvittServerPort));
        model.mergeValue(PROP_LicenceMagicNumber, getProperty(PROP_LicenceMagicNumber));
        model.mergeValue(PROP_Locale, getProperty(PROP_Locale));
        model.mergeValue(PROP_PortToForward, getProperty(PROP_PortToForward));

        //Recreate Proxy Config[] from property set
        int proxiesToUse = getProperty(PROP_NumberOfProxiesToUse, 0);
        // The proxy count decides how many entries are read; zero, a missing key or an unparsable
        // value skips proxies entirely.
        if (proxiesToUse > 0) {
            String[] proxyHosts = getPropertyArray(PROP_ProxyHosts);

            String[] proxyPorts = getPropertyArray(PROP_ProxyPorts);

            String[] proxyUsers = getPropertyArray(PROP_ProxyUsers);

            String[] proxyPasswords = getPropertyArray(PROP_ProxyPasswords);

            // Each list must hold at least `proxiesToUse` items, otherwise an
            // `IllegalArgumentException` stops the merge, e.g. NumberOfProxiesToUse=2 with only
            // one host set; extra items beyond the count are ignored.
            verifyLength(proxyHosts, proxiesToUse);
            verifyLength(proxyPorts, proxiesToUse);
            verifyLength(proxyUsers, proxiesToUse);
            verifyLength(proxyPasswords, proxiesToUse);

            // Builds one `ProxyConfig` per index, taking item i from each of the four lists.
            ProxyConfig[] proxyConfig = new ProxyConfig[proxiesToUse];
            for (int i = 0; i < proxiesToUse; i++) {
                proxyConfig[i] = new ProxyConfig();
                proxyConfig[i].setHost(proxyHosts[i]);
                // A non-numeric port throws `NumberFormatException` from here.
                proxyConfig[i].setPort(Integer.parseInt(proxyPorts[i]));
                proxyConfig[i].setUser(proxyUsers[i]);
                proxyConfig[i].setPassword(proxyPasswords[i]);
            }
            // Fields merged after this line are not reached when the proxy checks throw.
            model.mergeValue("ProxiesConfiguration", proxyConfig);
        }

        model.mergeValue(PROP_ShowConnectionGuide, getProperty(PROP_ShowConnectionGuide));
        model.mergeValue(PROP_ShowGettingStartedAtStartup, getProperty(PROP_ShowGettingStartedAtStartup));
        model.mergeValue(PROP_RegistrationOptions, getProperty(PROP_RegistrationOptions));
        model.mergeValue(PROP_UseVNCMirrorDriver, getProperty(PROP_UseVNCMirrorDriver));
        model.mergeValue(PROP_DisableFeatureMouseAndKeyboard, getProperty(PROP_DisableFeatureMouseAndKeyboard));
    }

    /**
     * Extract all properties from the model and copy them into the property object.
     * The entire property set is then saved.
     *
     * @param model
     */
    public void derivePropertiesFromModel(InvittModelElement model) {

        // With `save` false the setters below only update the table, so the file is written once
        // by `saveProperties` at the end.
        boolean save = false;
        LinkedList emailMRUList = (LinkedList) model.getValue(PROP_EmailMRU);
        if (emailMRUList != null) {
            String[] emailMRU = new String[emailMRUList.size()];
            emailMRU = (String[]) emailMRUList.toArray(emailMRU);
            
            setPropertyArray(PROP_EmailMRU, emailMRU, save);
        }

        Object value;
        value = model.getValue(PROP_GettingStartedDisplayedFirstTime);
        // A null model value leaves the existing property in place, because `setProperty` ignores
        // nulls; other values are stored through their string form.
        setProperty(PROP_GettingStartedDisplayedFirstTime, value == null ? null : "" + value, save);

        // The model's "InvittEdition" is stored under the file key `InvittClientEdition`.
        value = model.getValue("InvittEdition");
        setProperty(PROP_InvittClientEdition, value == null ? null : "" + value, save);

        value = model.getValue(PROP_InvittLicenceKey);
        setProperty(PROP_InvittLicenceKey, value == null ? null : "" + value, save);

        value = model.getValue(PROP_InvittOwnerEmail);
        setProperty(PROP_InvittOwnerEmail, value == null ? null : "" + value, save);

        value = model.getValue(PROP_InvittOwnerName);
        setProperty(PROP_InvittOwnerName, value == null ? null : "" + value, save);

        String[] prodServers;

        value = model.getValue(PROP_InvittProductionServers);
        // The cast expects the model to hold a `String[]` here, and a null passes through to
        // `setPropertyArray`, which then changes nothing.
        prodServers = (String[]) value;
        // The two-argument form saves the file at this point as well.
        setPropertyArray(PROP_InvittProductionServers, prodServers);

        value = model.getValue(PROP_InvittServerIP);
        setProperty(PROP_InvittServerIP, value == null ? null : "" + value, save);
        
        value = model.getValue(PROP_InvittServerPort);
        setProperty(PROP_InvittServerPort, value == null ? null : "" + value, save);

        //Proxy hosts
        value = model.getValue("ProxiesConfiguration");
        // Proxy settings are written only when the model holds a `ProxyConfig[]`; any other value,
        // or null, keeps the stored proxies.
        if (value instanceof ProxyConfig[]) {

            ProxyConfig[] proxyConfiguration = (ProxyConfig[]) value;

            String[] proxyHosts = new String[proxyConfiguration.length];
            String[] proxyPorts = new String[proxyConfiguration.length];
            String[] proxyUsers = new String[proxyConfiguration.length];
            String[] proxyPasswords = new String[proxyConfiguration.length];

            for (int i = 0; i < proxyConfiguration.length; i++) {
                proxyHosts[i] = proxyConfiguration[i].getHost();
                proxyPorts[i] = proxyConfiguration[i].getPort() + "";
                proxyUsers[i] = proxyConfiguration[i].getUser();
                proxyPasswords[i] = proxyConfiguration[i].getPassword();
            }
            // An empty array stores a count of "0", while the lists below stay unchanged because
            // `setPropertyArray` ignores empty arrays.
            setProperty(PROP_NumberOfProxiesToUse, proxyConfiguration.length + "", save);

            // The same index in each list describes one proxy, matching how
            // `mergePropertiesWithModel` rebuilds them.
            setPropertyArray(PROP_ProxyHosts, proxyHosts, save);
            setPropertyArray(PROP_ProxyPorts, proxyPorts, save);
            setPropertyArray(PROP_ProxyUsers, proxyUsers, save);
            setPropertyArray(PROP_ProxyPasswords, proxyPasswords, save);
        }

        value = model.getValue(PROP_LicenceMagicNumber);
        setProperty(PROP_LicenceMagicNumber, value == null ? null : "" + value, save);
        
        value = model.getValue(PROP_Locale);
        setProperty(PROP_Locale, value == null ? null : "" + value, save);
        value = model.getValue(PROP_PortToForward);
        setProperty(PROP_PortToForward, value == null ? null : "" + value, save);
        value = model.getValue(PROP_ShowConnectionGuide);
        setProperty(PROP_ShowConnectionGuide, value == null ? null : "" + value, save);
        value = model.getValue(PROP_ShowGettingStartedAtStartup);
        setProperty(PROP_ShowGettingStartedAtStartup, value == null ? null : "" + value, save);
        value = model.getValue(PROP_RegistrationOptions);
        setProperty(PROP_RegistrationOptions, value == null ? null : "" + value, save);        
        value = model.getValue(PROP_UseVNCMirrorDriver);
        setProperty(PROP_UseVNCMirrorDriver, value == null ? null : "" + value, save);
        value = model.getValue(PROP_DisableFeatureMouseAndKeyboard);
        setProperty(PROP_DisableFeatureMouseAndKeyboard, value == null ? null : "" + value, save);
        // Writes the whole set once, including every value gathered above.
        saveProperties();
    }

    /**
     * A non-positive expected length never throws; otherwise a null array or one shorter than
     * `length` raises an `IllegalArgumentException` with a localized message.
     */
    private void verifyLength(String[] array, int length) {
        if (length > 0) {
            if (array == null || array.length < length) {
                throw new IllegalArgumentException(Messages.getString("InvittClient.EXCEPTION_INVALID_PROXY_CONFIGURATION"));
            }
        }
    }

    /**
     * Null until a config file has been found or a name has been set.
     */
    public String getFilename() {
        return properties_filename;
    }

    /**
     * Changes only the target of later loads and saves; no file is read or written here.
     */
    public void setFilename(String properties_filename) {
        this.properties_filename = properties_filename;
    }
}
