/*
 * Reads two values from a Windows registry key through JNDI. lookup puts a registry context
 * factory class and the starting key into a JNDI environment, opens an InitialContext with it,
 * looks up the value name and closes the context. main prints the results of two lookups under the
 * same key.
 */
package com.evlaro.jndi.registry.demo.simple;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Simple demo for reading Windows Registry values (internet proxy info in
 * example) through JNDI lookups.
 */
public class WindowsRegistry {

    public static void main(String[] args) {
        String path = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
        Object value = lookup(path, "ProxyEnable");
        // Printing concatenates with an empty string, so a lookup that found nothing prints the
        // text null.
        System.out.println("" + value);

        value = lookup(path, "ProxyServer");
        System.out.println("" + value);
    }

    public static Object lookup(String key, String value) {
        Hashtable env = new Hashtable();

        env.put("java.naming.factory.initial",
                "com.evlaro.jndi.registry.RegistryInitialContextFactory");

        env.put("com.evlaro.jndi.registry.initialKey", key);

        // data stays null when the lookup throws, because both catch blocks below swallow the
        // exception; a value that is not present and any other naming failure both give null.
        Object data = null;
        try {
            Context c = new InitialContext(env);
            try {
                data = c.lookup(value);
            } finally {
                // Closing in finally releases the context whether the lookup returns or throws.
                c.close();
            }
        } catch (NameNotFoundException e) {
            // value not present in the registry
        } catch (NamingException e) {
            // some naming error
        }
        return data;
    }

}
