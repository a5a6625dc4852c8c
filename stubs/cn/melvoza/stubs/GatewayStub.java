/*
 * STAND-IN for the izen API gateway, which this machine does not have. It routes each TrafficParam to the
 * ModuleService exported with group = its module and version = its moduleVersion; an unknown module answers
 * result 1 with IZEN003.
 */
package cn.melvoza.stubs;

import cn.melvoza.izen.ApiGateway;
import cn.melvoza.izen.ModuleService;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.Result;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStub implements ApiGateway {
    private final ApplicationConfig application;
    private final RegistryConfig registry;
    private final Map<String, ModuleService> modules = new ConcurrentHashMap<String, ModuleService>();

    public GatewayStub(ApplicationConfig application, RegistryConfig registry) {
        this.application = application;
        this.registry = registry;
    }

    @Override
    public TrafficParam execute(TrafficParam req) {
        String key = req.getModule() + ":" + req.getModuleVersion();
        try {
            ModuleService module = modules.get(key);
            if (module == null) {
                ReferenceConfig<ModuleService> reference = new ReferenceConfig<ModuleService>();
                reference.setApplication(application);
                reference.setRegistry(registry);
                reference.setInterface(ModuleService.class);
                reference.setGroup(req.getModule());
                reference.setVersion(req.getModuleVersion());
                module = reference.get();
                modules.put(key, module);
            }
            return module.execute(req);
        } catch (IllegalStateException ex) {
            TrafficParam resp = new TrafficParam(req);
            resp.setResult(Result.FAIL);
            resp.setErrCode("IZEN003");
            resp.setErrMsg("module [" + key + "] does not exist.");
            return resp;
        }
    }

    @Override
    public List<TrafficParam> executeBatch(List<TrafficParam> req) {
        List<TrafficParam> resp = new ArrayList<TrafficParam>();
        for (TrafficParam param : req) {
            resp.add(execute(param));
        }
        return resp;
    }
}
