/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt): an application session, opened at once. */
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.core.server.Performer;

public class QBAuth {
    public static Performer<QBSession> createSession() {
        return new Performer<>(new Performer.Task<QBSession>() {
            @Override
            public QBSession run() {
                return new QBSession();
            }
        });
    }
}
