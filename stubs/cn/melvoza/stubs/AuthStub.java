/*
 * STAND-IN for the izen-auth sign-in service, which this machine does not have. Exported as the ModuleService
 * of group izen-auth, it answers authorizeService.authorize: a listed valid token gives authresult "0", a
 * listed multi-tenant token "2" with delegate_userid/delegate_name, any other token "1".
 */
package cn.melvoza.stubs;

import cn.melvoza.izen.ModuleService;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.Result;

import java.util.Collection;

public class AuthStub implements ModuleService {
    private final Collection<String> validTokens;
    private final Collection<String> multiTenantTokens;

    public AuthStub(Collection<String> validTokens, Collection<String> multiTenantTokens) {
        this.validTokens = validTokens;
        this.multiTenantTokens = multiTenantTokens;
    }

    @Override
    public TrafficParam execute(TrafficParam req) {
        TrafficParam resp = new TrafficParam(req);
        if (!"authorizeService".equals(req.getService()) || !"authorize".equals(req.getMethod())) {
            resp.setResult(Result.FAIL);
            resp.setErrCode("IZEN002");
            resp.setErrMsg("Method [" + req.getService() + "." + req.getMethod() + "] does not exist.");
            return resp;
        }
        resp.setResult(Result.SUCCESS);
        Object token = req.getReq("token");
        if (validTokens.contains(token)) {
            resp.setRespData("authresult", "0");
        } else if (multiTenantTokens.contains(token)) {
            resp.setRespData("authresult", "2");
            resp.setRespData("authmessage", "choose a tenant.");
            resp.setRespData("delegate_userid", "u1,u2");
            resp.setRespData("delegate_name", "tenant one,tenant two");
        } else {
            resp.setRespData("authresult", "1");
            resp.setRespData("authmessage", "token is invalid.");
            resp.setRespData("detailmessage", "unknown token for " + req.getReq("address"));
        }
        return resp;
    }
}
