/*
 * Looks up token info, the token session and the login id for a given token value. A null or blank
 * argument falls back to the token of the current request.
 */
package com.garralin.atlas.uis3.sso.client;

import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.stp.SaTokenInfo;
import cn.dev33.satoken.stp.StpUtil;

import org.springframework.stereotype.Component;

@Component
public class SsoClientService {

    /**
     * For an explicit token, SaTokenInfo is filled field by field from per-token lookups. An
     * unknown token yields a null loginId and isLogin false, while the other fields still come
     * from those lookups.
     */
    public SaTokenInfo getTokenInfo(String tokenValue) {
        if (tokenValue == null || tokenValue.trim().equals("")) {
            return StpUtil.getTokenInfo();
        }
        Object loginId=StpUtil.getLoginIdByToken(tokenValue);
        SaTokenInfo info = new SaTokenInfo();
        info.tokenName=  StpUtil.getTokenName() ;
        info.tokenValue= tokenValue;
        info.isLogin= null != loginId ;
        info.loginId= loginId ;
        info.loginType= StpUtil.getLoginType();

        info.tokenTimeout= StpUtil.getTokenTimeout(tokenValue);
        // The session timeout is keyed by login id, so it is looked up with whatever
        // getLoginIdByToken returned, null included.
        info.sessionTimeout= StpUtil.stpLogic.getSessionTimeoutByLoginId(loginId) ;
        info.tokenSessionTimeout= StpUtil.stpLogic.getTokenSessionTimeoutByTokenValue(tokenValue)  ;
        info.tokenActiveTimeout= StpUtil.stpLogic.getTokenActiveTimeoutByToken(tokenValue) ;
        info.loginDevice= StpUtil.stpLogic.getLoginDeviceByToken(tokenValue);
        return info;
    }

    public SaSession getTokenSession(String tokenValue) {
        if (tokenValue == null || tokenValue.trim().equals("")) {
            return StpUtil.getTokenSession();
        }
        return StpUtil.getTokenSessionByToken(tokenValue);
    }
    public Object getLoginId(String tokenValue) {
        if (tokenValue == null || tokenValue.trim().equals("")) {
            return StpUtil.getLoginId();
        }
        return StpUtil.getLoginIdByToken(tokenValue);
    }
}
