/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt). */
package com.quickblox.core;

public enum LogLevel {
    DEBUG
}
