/*
 * Turns exceptions thrown by web handlers into a WebResult body with code 1, so clients get a
 * structured error in place of a servlet error.
 */
package cn.melvoza.web;

import cn.melvoza.model.WebResult;
import cn.melvoza.util.BaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 针对web/app的REST服务的异常处理<br>
 * 将所有异常包括参数异常进行捕获并返回客户端<br>
 *
 */
@ControllerAdvice
public class RestExceptionHandler {
    private static Logger logger = LoggerFactory.getLogger(RestExceptionHandler.class);

    /**
     * Spring chooses the closest exception type, so BaseException lands here and not in the
     * generic handler. Its error code, message and detail are copied across.
     */
    @ExceptionHandler(value = BaseException.class)
    @ResponseBody
    public WebResult handleException(BaseException ex) {
        WebResult result = new WebResult();
        result.setCode(1);
        result.setErrCode(ex.getErrcode());
        result.setMsg(ex.getMessage());
        result.setMsgDetail(ex.getDetailMessage());
        //AUTH98的错误将上下文传给业务侧
        if ("AUTH98".equals(ex.getErrcode())){
            result.setData(ex.getContext());
        }
        return result;
    }

    /**
     * Any other exception is logged at warn level and reported as SYS001 with only its message. No
     * detail or data is included.
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public WebResult handleException(Exception ex) {
        logger.warn("System.Error:",ex);
        WebResult result = new WebResult();
        result.setCode(1);
        result.setErrCode("SYS001");
        result.setMsg(ex.getMessage());
        return result;
    }

}
