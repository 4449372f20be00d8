package com.garralin.atlas.uis3.sso.client;

import com.garralin.atlas.uis3.sso.client.dto.TenantC;

/**
 * uis3 Client端回调接口，用于客户端接收服务端的租户变更回调<br/>
 *
 */
public interface UisCallbackService {

    /**
     * 添加租户
     */
    int addTenant(TenantC tenant);

    /**
     * 删除租户
     */
    int deleteTenant(String id);



}
