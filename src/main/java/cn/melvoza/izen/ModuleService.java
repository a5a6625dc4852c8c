package cn.melvoza.izen;

import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.BaseException;

/**
 * Izen模块服务接口
 *
 */
public interface ModuleService {

    /**
     * izen请求处理
     * @param req
     * @return
     * @throws BaseException
     */
    public TrafficParam execute(TrafficParam req) throws BaseException;

}
