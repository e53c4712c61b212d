/* Stand-in for the APM SDK (com.networkbench), which no registry serves: a plain no-op. */
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {
    /** Hands the connection back unchanged. */
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
