package com.torrovo.nxj.bpm.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the engine client library (not available): loads a product
 * configuration file from the classpath. Never returns null.
 */
public class BPMProperties
{
    private static final Map cache = new HashMap();

    public static synchronized Properties getProperties(String file)
    {
        Properties props = (Properties)cache.get(file);
        if (props == null)
        {
            props = new Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null)
            {
                loader = BPMProperties.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(file))
            {
                if (in != null)
                {
                    props.load(in);
                }
            }
            catch (IOException e)
            {
                System.err.println("Could not read " + file + ": " + e.getMessage());
            }
            cache.put(file, props);
        }
        return props;
    }
}
