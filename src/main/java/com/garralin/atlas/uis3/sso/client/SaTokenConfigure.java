/*
 * Configures the Sa-Token SSO client with a servlet filter and an HTTP sender for calls to the SSO
 * server. The filter checks login on every path except those listed in
 * uis.sso.client.ignore-paths. For a request that is not logged in, deploy model "1" answers 401
 * and stops; any other value redirects to /uis/sso/login with the original URL carried in back.
 */
package com.garralin.atlas.uis3.sso.client;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaCookie;
import cn.dev33.satoken.filter.SaServletFilter;
import cn.dev33.satoken.router.SaRouter;
import cn.dev33.satoken.spring.SpringMVCUtil;
import cn.dev33.satoken.sso.config.SaSsoClientConfig;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaFoxUtil;

import com.dtflys.forest.Forest;
import com.dtflys.forest.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Sa-Token 整合 SSO：配置类
 *
 */
@Configuration
public class SaTokenConfigure implements WebMvcConfigurer {

    @Value("${uis.sso.client.ignore-paths}")
    private String ignorePaths;

    /**
     * Only the exact string "1" selects the 401 mode; every other value, including empty, selects
     * the redirect branch.
     */
    @Value("${uis.sso.client.deploy-model}")
    private String deployModel;

    /**
     * 注册 [Sa-Token 全局过滤器]
     */
    @Bean
    public SaServletFilter getSaServletFilter() {
        return new SaServletFilter()
                .addInclude("/**")
                .addExclude(ignorePaths.split(","))
                .setAuth(obj -> {
                    // 登录校验 -- 拦截所有路由，排除配置的忽略路径
                    if (!StpUtil.isLogin()) {
                        if (deployModel.equals("1")) {
                            //直接返回401状态码，由前端js进行判断并重定向到登录页
                            SaHolder.getResponse().setStatus(HttpStatus.UNAUTHORIZED.value());
                            //中断过滤链的执行
                            SaRouter.back();
                        } else {
                            //直接执行登录重定向请求
                            String back = SaFoxUtil.joinParam(SaHolder.getRequest().getUrl(), SpringMVCUtil.getRequest().getQueryString());
                            // A satoken cookie on the incoming request is written back with the
                            // same value on the redirect response; an absent or blank cookie adds
                            // nothing.
                            String satoken = SaHolder.getRequest().getCookieValue("satoken");
                            if (StringUtils.isNotBlank(satoken)) {
                                SaHolder.getResponse().addCookie(new SaCookie("satoken", satoken));
                            }
                            // Encoding back keeps the original query inside one parameter, so
                            // "/app?x=1&y=2" arrives at the login page whole instead of splitting
                            // at '&'.
                            SaHolder.getResponse().redirect("/uis/sso/login?back=" + SaFoxUtil.encodeUrl(back));
                            // Ends filter processing here so the protected handler never runs
                            // after the redirect has been set.
                            SaRouter.back();
                        }
                    }
                })   ;
    }

    /**
     * 全局配置 [Sa-Token SSO]
     */
    @Autowired
    private void configSso(SaSsoClientConfig ssoClient) {

        // 配置 Http 请求处理器
        ssoClient.sendHttp = url -> {
            System.out.println("------ 发起请求：" + url);
            // Every SSO client call to the server becomes a plain GET through Forest, whose body
            // is returned as the raw response string, with the URL and result echoed to stdout.
            String resStr = Forest.get(url).executeAsString();
            System.out.println("------ 请求结果：" + resStr);
            return resStr;
        };
    }

}
