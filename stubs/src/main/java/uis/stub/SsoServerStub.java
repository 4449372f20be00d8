package uis.stub;

import cn.dev33.satoken.sso.config.SaSsoServerConfig;
import cn.dev33.satoken.sso.processor.SaSsoServerProcessor;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;

import com.dtflys.forest.Forest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the UIS SSO server (a plain replacement for local trials, not the real server).
 * Sa-Token's SSO server processor does auth, doLogin, checkTicket and signout; this class adds the
 * two routes the client calls, /sso/implicitLogin and /sso/implicitLogout, and checks names and
 * passwords against stub.users in its application.yml.
 */
@SpringBootApplication
@RestController
public class SsoServerStub {

    @Value("#{${stub.users}}")
    private Map<String, String> users;

    public static void main(String[] args) {
        SpringApplication.run(SsoServerStub.class, args);
    }

    @RequestMapping("/sso/*")
    public Object ssoRequest() {
        return SaSsoServerProcessor.instance.dister();
    }

    @Autowired
    private void configSso(SaSsoServerConfig ssoServer) {
        ssoServer.notLoginView = () -> SaResult.error("未登录，请先调用 /sso/doLogin?name=&pwd=");
        ssoServer.doLoginHandle = this::login;
        ssoServer.sendHttp = url -> Forest.get(url).executeAsString();
    }

    private SaResult login(String name, String pwd) {
        if (name == null || pwd == null || !pwd.equals(users.get(name))) {
            return SaResult.error("用户名或密码错误");
        }
        StpUtil.login(name);
        return SaResult.data(StpUtil.getTokenValue());
    }

    @PostMapping("/sso/implicitLogin")
    public SaResult implicitLogin(@RequestBody Map<String, String> body) {
        SaResult result = login(body.get("username"), body.get("password"));
        if (result.getCode() == SaResult.CODE_SUCCESS) {
            Map<String, Object> data = new HashMap<>();
            data.put(StpUtil.getTokenName(), StpUtil.getTokenValue());
            data.put("remainSessionTimeout", StpUtil.getSessionTimeout());
            result.setData(data);
        }
        return result;
    }

    @GetMapping("/sso/implicitLogout")
    public SaResult implicitLogout() {
        StpUtil.logout();
        return SaResult.ok();
    }
}
