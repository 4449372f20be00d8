/*
 * Serves the client-side SSO routes. A wildcard mapping hands generic /sso/ paths to Sa-Token's
 * client processor, while small endpoints report the login state of the token sent with the
 * request. Spring prefers the more specific mappings below over the wildcard, so those paths never
 * reach the processor.
 */
package com.garralin.atlas.uis3.sso.client;

import cn.dev33.satoken.sso.processor.SaSsoClientProcessor;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SSO Client端 Controller
 */
@RestController
public class SsoClientController {

    /**
     * SSO Client端：处理所有SSO相关请求
     *  sa-token sdk
     */
    @GetMapping("/sso/*")
    public Object ssoRequest() {
        // dister picks the handling by the request path and returns whatever that handling
        // produces.
        return SaSsoClientProcessor.instance.dister();
    }

    /**
     * 校验当前会话是否登录，未登录时抛出异常
     */
    @GetMapping("/sso/checkLogin")
    public void checkLogin() {
        // Throws when no valid login exists, and the response then depends on how that exception
        // is handled.
        StpUtil.checkLogin();
    }

    /**
     * 判断当前会话是否登录
     * @param username 用户名，为空时判断当前会话
     */
    @GetMapping("/sso/isLogin")
    public boolean isLogin(@RequestParam(name = "username", required = false, defaultValue = "") String username) {
        // A blank or whitespace-only username checks the current request's token; otherwise the
        // username is treated as a loginId, and the check is whether it has any active login.
        if (username == null || username.trim().equals("")) {
            return StpUtil.isLogin();
        }
        return StpUtil.isLogin(username);
    }

    /**
     * 获取当前会话的令牌信息
     */
    @GetMapping("/sso/getTokenInfo")
    public SaResult getTokenInfo() {
        return SaResult.data(StpUtil.getTokenInfo());
    }

    /**
     * 获取当前客户端会话session数据
     */
    @GetMapping("/sso/getTokenSession")
    public SaResult getTokenSession() {
        // The whole client-side session object is returned as data, including values such as the
        // stored appId.
        return SaResult.data(StpUtil.getTokenSession());
    }

    /**
     * 获取当前登录用户的loginId
     */
    @GetMapping("/sso/getLoginName")
    public SaResult getLoginName() {
        // Throws when the current request is not logged in instead of returning empty data.
        return SaResult.data(StpUtil.getLoginId());
    }
}
