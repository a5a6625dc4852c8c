/*
 * Server-side dispatcher: it looks up the Spring bean named by the request's service field, finds
 * the method named by the request's method field that takes a single TrafficParam, and invokes it
 * by reflection. Every failure becomes a FAIL response that keeps the request's routing and trace
 * fields, so callers get an error code instead of an exception.
 */
package cn.melvoza.izen;

import cn.melvoza.model.TrafficParam;
import cn.melvoza.spring.SpringContextUtils;
import cn.melvoza.util.BaseException;
import cn.melvoza.util.Result;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务实现提供者
 */
public class ModuleServiceImpl implements ModuleService {

    private static Logger logger = LoggerFactory.getLogger(ModuleServiceImpl.class);

    @Override
    public TrafficParam execute(TrafficParam req) throws BaseException {
        long costTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("receive izen request:[" + req.toString() + "]");
        }
        TrafficParam resp = null;
        try {
            Object service = null;
            Method m = null;
            try {
                // Any exception during lookup, such as an unknown bean name, is reported as
                // IZEN001.
                service = SpringContextUtils.getBean(req.getService());
            } catch (Exception ex) {
                throw new BaseException("IZEN001","service [" + req.getService() + "] does not exist.");
            }

            try {
                Class<?> clazz = service.getClass();
                // getDeclaredMethod searches only the bean's own runtime class, not its
                // superclasses, and a miss becomes IZEN002.
                m = clazz.getDeclaredMethod(req.getMethod(), TrafficParam.class);
            } catch (Exception ex) {
                throw new BaseException("IZEN002","Method [" + req.getMethod() + "] does not exist.");
            }
            try {
                resp = (TrafficParam) m.invoke(service, req);
            } catch (InvocationTargetException ie) {
                // Unwrapping the target exception lets a BaseException thrown by the business
                // method keep its own code and message in the handler below.
                throw ie.getTargetException();
            }
        } catch (BaseException be) {
            resp = new TrafficParam(req);
            resp.setResult(Result.FAIL);
            resp.setErrCode(be.getErrcode());
            resp.setErrMsg(be.getMessage());
        } catch (Throwable ex) {
            resp = new TrafficParam(req);
            resp.setResult(Result.FAIL);
            resp.setErrCode("IZEN000");
            resp.setErrMsg("System error:" + ex.getMessage());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("response izen request:[result=" + resp.getResult() + ",errMsg=" + resp.getErrMsg() +
                    ",costtime=" + (System.currentTimeMillis() - costTime));
        }
        return resp;
    }

}
