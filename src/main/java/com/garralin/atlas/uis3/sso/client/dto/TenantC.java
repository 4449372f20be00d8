/*
 * Plain bean for a tenant sent in server callbacks; TenantStore keys its map by id, while name is
 * only carried along.
 */
package com.garralin.atlas.uis3.sso.client.dto;

/**
 * 服务端回调的租户
 */
public class TenantC {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
