/* QuickBlox stand-in (QuickBlox is not served; its sign-in, chat and call services are not rebuilt). */
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.util.Date;

public class QBUser {
    private Integer id;
    /**
     * Login is fixed at construction here, while QuickBlox's QBUser can also have its login set
     * later.
     */
    private final String login;
    private String password;
    private String fullName;
    private StringifyArrayList<String> tags;
    private Date updatedAt;

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
