/*
 * Lets a client app sign users in through a central SSO server when it has no login page of its
 * own. In the ticket flow, getSsoAuthUrl returns the server address to open, and doLoginByTicket
 * validates the ticket that comes back and creates a local login. In the implicit flow,
 * implicitLogin posts credentials to the server and reuses the token the server returns for the
 * local login. Both flows can store an appId in the token session and give the caller a token.
 * implicitLogout ends the local login first and then tells the server.
 */
package com.garralin.atlas.uis3.sso.client;

import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.sso.SaSsoManager;
import cn.dev33.satoken.sso.model.SaCheckTicketResult;
import cn.dev33.satoken.sso.processor.SaSsoClientProcessor;
import cn.dev33.satoken.sso.template.SaSsoUtil;
import cn.dev33.satoken.stp.SaLoginConfig;
import cn.dev33.satoken.stp.SaLoginModel;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;

import com.dtflys.forest.Forest;
import com.garralin.atlas.uis3.sso.client.dto.LoginParam;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * H5登录Controller类
 */
@RestController
public class H5Controller {

    /**
     * 子应用，用于返回一个单点服务端的认证地址
     * @param clientLoginUrl 子应用扫码登录地址，如：http://sso-client.example:8081/sso/doLoginByTicket
     */
    @GetMapping("/sso/getSsoAuthUrl")
    public SaResult getSsoAuthUrl(@RequestParam(name = "clientLoginUrl") String clientLoginUrl) {
        // 调用SaSsoUtil，为我们构建返回一个SSO认证地址
        String serverAuthUrl = SaSsoUtil.buildServerAuthUrl(clientLoginUrl, "");
        // The address is wrapped in SaResult as data, so the front end decides when to open it.
        return SaResult.data(serverAuthUrl);
    }

    /**
     * 访问子应用，开始校验ticket
     * @param ticket 扫描二维码后，分配的ticket码
     */
    @GetMapping("/sso/doLoginByTicket")
    public SaResult doLoginByTicket(@RequestParam(name = "ticket") String ticket,
                                    @RequestParam(name = "appId", required = false, defaultValue = "") String appId) {

        // 1. 校验此ticket码，获取相关参数，如果有值返回，说明ticket有效
        SaCheckTicketResult ctr = SaSsoClientProcessor.instance.checkTicket(ticket, "/sso/doLoginByTicket");
        // A null result means the ticket failed validation, and the rejected ticket is echoed back
        // in the error message.
        if (ctr != null) {
            // 1.1 注册到本地客户端
            StpUtil.login(ctr.loginId, ctr.remainSessionTimeout);
            // 1.2 存储会话的appId
            if (appId != null && !appId.trim().equals("")) {
                // A token session exists only after the login above, so this write must come after
                // it; a blank or whitespace-only appId is skipped.
                SaSession session = StpUtil.getTokenSession();
                session.set("appId", appId);
            }
            // The new token value is returned so the caller can send it on later requests.
            return SaResult.data(StpUtil.getTokenValue());
        }
        return SaResult.error("无效ticket：" + ticket);
    }

    /**
     * 内置的登录方法，该方法可以直接获取到当前传递的会话token,
     * 用户移动h5等无登录页面直接调用登录服务接口时调用该方法
     */
    @PostMapping("/sso/implicitLogin")
    public SaResult implicitLogin(@RequestBody LoginParam loginParam) {
        // 调用服务端认证token
        // 获取服务端基础信息
        String serverUrl = SaSsoManager.getClientConfig().serverUrl;
        // Credentials go to the server's implicitLogin endpoint as a JSON body, and the reply is
        // parsed directly into SaResult.
        SaResult result = Forest
                .post(serverUrl + "/sso/implicitLogin")
                .addHeader("Content-Type", "application/json")
                .addBody("username", loginParam.getUsername())
                .addBody("password", loginParam.getPassword())
                .execute(SaResult.class);
        // Only a success code leads to a local login; any other result is passed back unchanged.
        if (null != result && result.getCode() == SaResult.CODE_SUCCESS) {
            // 判断是否需要登录到当前会话
            Map data = (Map) result.getData();
            // 构建登录参数
            SaLoginModel saLoginModel = SaLoginConfig.create();
            // 用户调用自定义登录，将从服务端获取的token和过期时间保存到会话中，使后续自定义拦截器校验通过
            saLoginModel.setToken(data.get(StpUtil.getTokenName()).toString());
            // The data map must hold a key named after the token name and a remainSessionTimeout
            // key; a missing key throws NullPointerException, and a value such as "7200" becomes
            // 7200L.
            saLoginModel.setTimeout(Long.parseLong(data.get("remainSessionTimeout").toString()));
            // 登录到本地客户端
            StpUtil.login(loginParam.getUsername(), saLoginModel);
            // 存储会话的appId
            if (loginParam.getAppId() != null && !loginParam.getAppId().trim().equals("")) {
                // The same blank-appId rule applies here, after the local login that creates the
                // session.
                SaSession session = StpUtil.getTokenSession();
                session.set("appId", loginParam.getAppId());
            }

        }
        // The server's own result is returned in both cases, so the caller sees its code and data.
        return result;

    }

    /**
     * 内置的登录退出方法
     */
    @GetMapping("/sso/implicitLogout")
    public void implicitLogout() {
        // The token is captured before the local logout so it can still be sent to the server
        // afterwards.
        String tokenValue = StpUtil.getTokenValue();
        StpUtil.logout();
        // Without a token there is nothing to end on the server, so the remote call is skipped.
        if (null != tokenValue) {
            // 获取服务端基础信息
            String serverUrl = SaSsoManager.getClientConfig().serverUrl;
            // The token travels in a header named by the configured token name, and the response
            // is ignored.
            Forest
                    .get(serverUrl + "/sso/implicitLogout")
                    .addHeader(StpUtil.getTokenName(), tokenValue)
                    .execute();
        }


    }
}
