package com.beldabex.apk;

import java.io.Serializable;

/**
 * 版本检查的结果，随 Intent 交给 DownloadService
 **/
public class UpdateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	// 新版 apk 的下载地址
	public String fUrl = "";
	// 市场页面
	public String mUrl = "";
	// "1" 强制更新
	public String force = "0";
}
