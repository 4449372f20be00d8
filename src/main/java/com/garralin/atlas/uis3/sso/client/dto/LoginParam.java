/*
 * Plain bean holding an implicit-login request's username, password and appId as unchecked,
 * nullable strings; these names match the JSON keys the tests post to /sso/implicitLogin.
 */
package com.garralin.atlas.uis3.sso.client.dto;

/**
 * H5隐式登录参数
 */
public class LoginParam {

    private String username;

    private String password;

    private String appId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
