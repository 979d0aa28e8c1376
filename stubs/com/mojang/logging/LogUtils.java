// Stand-in for Minecraft 1.21.1 (com.mojang.logging): only what the calsavan mod calls.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private LogUtils() {}

    /** The logger named after the calling class. */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .getCallerClass().getName();
        return LoggerFactory.getLogger(caller);
    }
}
