/*
 * QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt):
 * the users' directory, held in this process.
 */
package com.quickblox.users;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class QBUsers {
    private static final Map<String, QBUser> users = new ConcurrentHashMap<>();
    /**
     * Ids count up from 1 within this process and start over when it restarts, unlike ids that the
     * QuickBlox server assigns.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    /** Signs the user up, unless the login is taken, then in. */
    public static Performer<QBUser> signUpSignInTask(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                QBUser stored = users.get(user.getLogin());
                if (stored == null) {
                    stored = new QBUser(user.getLogin(), user.getPassword());
                    stored.setId(lastId.incrementAndGet());
                    users.put(user.getLogin(), stored);
                    update(stored, user);
                }
                return signedIn(user);
            }
        });
    }

    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                return signedIn(user);
            }
        });
    }

    /** Stores the user's full name and tags; a null password leaves the password as it is. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(new Performer.Task<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                // The stored user is found here by login, whereas QuickBlox's update request names
                // the user by id.
                QBUser stored = users.get(user.getLogin());
                if (stored == null) throw new QBResponseException(404, "Entity you are looking for was not found");
                update(stored, user);
                return stored;
            }
        });
    }

    /** The users with any of the tags; paging is not applied. */
    public static Performer<ArrayList<QBUser>> getUsersByTags(final Collection<String> tags, Object pagedRequestBuilder) {
        return new Performer<>(new Performer.Task<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> run() {
                ArrayList<QBUser> found = new ArrayList<>();
                for (QBUser user : users.values()) {
                    if (user.getTags() != null && !Collections.disjoint(user.getTags(), tags)) found.add(user);
                }
                return found;
            }
        });
    }

    private static QBUser signedIn(QBUser user) throws QBResponseException {
        QBUser stored = users.get(user.getLogin());
        if (stored == null || !stored.getPassword().equals(user.getPassword())) {
            throw new QBResponseException(401, "Unauthorized");
        }
        return stored;
    }

    private static void update(QBUser stored, QBUser user) {
        stored.setFullName(user.getFullName());
        stored.setTags(user.getTags());
        if (user.getPassword() != null) stored.setPassword(user.getPassword());
        stored.setUpdatedAt(new Date());
    }
}
