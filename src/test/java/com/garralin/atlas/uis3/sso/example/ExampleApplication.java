/*
 * Host Spring Boot app that the tests start: /hello returns whatever login id the SSO client
 * service resolves for an optional token, and TenantStore is registered as the UisCallbackService
 * bean, so tenant add and delete callbacks land in an in-memory map.
 */
package com.garralin.atlas.uis3.sso.example;

import cn.dev33.satoken.util.SaResult;

import com.garralin.atlas.uis3.sso.client.SsoClientService;
import com.garralin.atlas.uis3.sso.client.UisCallbackService;
import com.garralin.atlas.uis3.sso.client.dto.TenantC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：引入 SSO Client 库，实现租户回调，提供一个受保护的路由 /hello
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    private SsoClientService ssoClientService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public SaResult hello(@RequestParam(name = "token", required = false) String token) {
        // The token may be absent or empty; the tests show an empty one falls back to the caller's
        // own session.
        return SaResult.data(ssoClientService.getLoginId(token));
    }

    /**
     * 租户回调：按 id 保存在内存中
     */
    @Component
    public static class TenantStore implements UisCallbackService {

        /**
         * Shared by request threads, so a concurrent map; contents are lost when the app stops.
         */
        private final Map<String, TenantC> tenants = new ConcurrentHashMap<>();

        @Override
        public int addTenant(TenantC tenant) {
            // putIfAbsent returns null only when no tenant had this id, so a new id gives 1 and a
            // duplicate gives 0 and keeps the first tenant; a null id throws NullPointerException.
            return tenants.putIfAbsent(tenant.getId(), tenant) == null ? 1 : 0;
        }

        @Override
        public int deleteTenant(String id) {
            // Gives 1 if a tenant was removed, 0 if the id was unknown.
            return tenants.remove(id) == null ? 0 : 1;
        }
    }
}
