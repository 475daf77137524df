/*
 * Reads settings for the static helpers. At class load it fills one Properties object from
 * config.properties on the classpath, and getProperty looks first at JVM system properties and
 * then at that object. It also has a pair of writeUTF/readUTF wrappers that map null to and from
 * the empty string.
 */
package com.valtaren.customer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings for the static helpers: a JVM system property wins over config.properties on the
 * classpath.
 */
public class ConfigProperties {

    private static final Logger LOGGER = Logger.getLogger(ConfigProperties.class);

    private static final Properties PROPERTIES = new Properties();

    static {
        // A missing config.properties leaves PROPERTIES empty, so only system properties can
        // supply values; a read error is logged and also leaves it empty or partial.
        try (InputStream in = ConfigProperties.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            LOGGER.error("load config.properties failed", e);
        }
    }

    public static String getProperty(String key) {
        String value = System.getProperty(key);
        // Gives null when the key is in neither source.
        return value != null ? value : PROPERTIES.getProperty(key);
    }

    /**
     * writeUTF that takes null, written as "".
     */
    public static void writeSafeUtf8(ObjectOutput out, String value) throws IOException {
        // writeUTF still fails for a string whose encoded form exceeds 65535 bytes.
        out.writeUTF(value == null ? "" : value);
    }

    /**
     * readUTF that gives null for "".
     */
    public static String readSafeUtf8(ObjectInput in) throws IOException {
        String value = in.readUTF();
        // Reading cannot tell null from "", so writing "" and reading it back gives null.
        return value.isEmpty() ? null : value;
    }
}
