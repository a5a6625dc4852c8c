/*
 * Holds the integer result codes: 0 for success, 1 for failure.
 */
package cn.melvoza.util;

/**
 * 返回码
 *
 */
public class Result {
	//业务处理是否成功0表示成功,1表示失败
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
}
