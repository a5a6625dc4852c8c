package cn.melvoza.util;

import java.util.Map;

/**
 * 功能描述：服务器参数变动时，回调函数
 */
public interface IConfigNotify {
	
	/** 服务器有更新数据时调用
	 * @param map 变更的参数Map
	 */
	void handleNotify(Map<String,String> map);

}
