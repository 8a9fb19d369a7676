/*
 * Holds process-wide settings as public static fields that any code may read or overwrite at run
 * time, as the start harness does to point every URL at a local server.
 */
package com.beldabex.bear3;

/**
 * 游戏的静态配置：服务器地址、计费参数、运营商类型
 **/
public class Config {
	// 登录服务器
	public static String LOGIN_SVR_IP = "login.gamesvr.example";
	public static int LOGIN_SVR_PORT = 8000;

	// 运营商：-1 未知，0 中国移动，1 中国联通，2 中国电信（checkCarry 设置）
	public static int CARRY_TYPE = -1;

	// 版本检查、补丁资源、事件日志上传
	public static String UPDATE_URL = "http://gamesvr.example/update/version";
	public static String RES_UPDATE_URL = "http://gamesvr.example/update/res";
	public static String UPLOAD_EVENT_LOG_URL = "http://gamesvr.example/log/upload";

	// 计费（lua 通过 setIapConfigXXX 设置）
	public static String MM_IAP_URL = "http://gamesvr.example/pay/mm_order";
	public static String MM_APPID = "";
	public static String MM_APPKEY = "";
	public static String UNION_TN_URL = "";
	public static String SMS_GetMsgOrderUrl = "";
	public static String SMS_UserPayTimeUrl = "";

	// SD 卡上的游戏目录名
	public static String getSdFolderName() {
		// A fixed literal, so changing the SD folder name means editing this return.
		return "beldabex";
	}
}
