/*
 * Contract for the remote gateway: one request TrafficParam in and one out, or a list in and a
 * list out.
 */
package cn.melvoza.izen;

import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.BaseException;

import java.util.List;

/**
 * API网关接口
 */
public interface ApiGateway {

    public TrafficParam execute(TrafficParam req) throws BaseException;

    public List<TrafficParam> executeBatch(List<TrafficParam> req) throws BaseException;

}
