/*
 * Gathers option key-value pairs into a Properties object and applies them to option beans through
 * args4j's PropertiesParser. One factory reads a properties file and then the agent argument
 * string, so an argument overrides a file value with the same key; the other copies a given
 * Properties. populateOptionBeans is called after loading and reports a bad option on stderr
 * instead of throwing.
 */
package edu.bramebex.ocd.jvmti;

import edu.bramebex.ocd.util.IOUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.PropertiesParser;

public class AgentOptions {
    private final Properties userOptions = new Properties();

    private AgentOptions() {
    }

    public static AgentOptions loadFromArgsAndPropFile(String agentArgs, File propsPath) {
        AgentOptions opts = new AgentOptions();
        // A missing, unreadable or non-regular file is skipped silently and leaves every option at
        // its bean default.
        if (propsPath != null && propsPath.isFile() && propsPath.exists() && propsPath.canRead()) {
            opts.loadProperties(propsPath);
        }
        if (agentArgs != null && !agentArgs.isEmpty()) {
            opts.parseCommandLine(agentArgs);
        }
        return opts;
    }

    public static AgentOptions loadFromProperties(Properties props) {
        AgentOptions opts = new AgentOptions();
        opts.userOptions.putAll(props);
        return opts;
    }

    public void populateOptionBeans(Object... optionBeans) {
        try {
            PropertiesParser interpreter = new PropertiesParser(optionBeans);
            // A bad value is printed rather than thrown, so callers go on with whatever the beans
            // hold at that point.
            interpreter.interpretProperties(userOptions);
        } catch (CmdLineException e) {
            System.err.print("Error processing option: ");
            System.err.println(e.getMessage());
            System.err.println(" ... continuing in inconsistent state");
        }
    }

    private void loadProperties(File propsPath) {
        FileReader reader = null;
        try {
            reader = new FileReader(propsPath);
            // A read failure is ignored, and keys that were not loaded keep their defaults.
            userOptions.load(reader);
        } catch (IOException e) {
            // don't care, options default
        } finally {
            IOUtils.close(reader);
        }
    }

    public static final String ARGS_DELIM = ";";
    public static final char KV_DELIM = '=';
    private void parseCommandLine(String args) {
        // For "a=1;b=x=y;c", a gets "1", b gets "x=y" because only the first '=' splits, and c is
        // dropped for lacking '='.
        String[] valPairs = args.split(ARGS_DELIM);
        for (String valPair : valPairs) {
            int kvIdx = valPair.indexOf(KV_DELIM);
            if (kvIdx != -1) {
                userOptions.setProperty(valPair.substring(0, kvIdx),
                                        valPair.substring(kvIdx + 1, valPair.length())
                );
            }
        }
    }
}
