package com.garralin.atlas.uis3.sso.client;

import cn.dev33.satoken.util.SaResult;

import com.garralin.atlas.uis3.sso.client.dto.TenantC;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnBean(UisCallbackService.class)
public class UisCallbackController {

    @Autowired
    private UisCallbackService uisCallbackService;

    /**
     * The JSON request body is bound to TenantC before the service is called.
     */
    @PostMapping("/addTenant")
    public SaResult addTenant(@RequestBody TenantC tenant) {
       return SaResult.data(uisCallbackService.addTenant(tenant));
    }
    /**
     * The id query parameter is required, so a request without it is rejected before the service
     * runs.
     */
    @GetMapping("/deleteTenant")
    public SaResult deleteTenant(@RequestParam(name = "id") String   id) {
        return SaResult.data(uisCallbackService.deleteTenant(id));
    }
}
