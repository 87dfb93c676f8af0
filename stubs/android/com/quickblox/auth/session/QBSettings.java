/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): the application's credentials, which no server checks here. */
package com.quickblox.auth.session;

import android.content.Context;

import com.quickblox.core.LogLevel;

public class QBSettings {
    private static final QBSettings instance = new QBSettings();

    public static QBSettings getInstance() {
        return instance;
    }

    public QBSettings init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
        return this;
    }

    public QBSettings setAccountKey(String accountKey) {
        return this;
    }

    public QBSettings setLogLevel(LogLevel logLevel) {
        return this;
    }
}
