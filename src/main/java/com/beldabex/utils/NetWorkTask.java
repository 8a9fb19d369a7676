/*
 * Issues blocking HTTP requests with a fresh DefaultHttpClient per call, so callers must stay off
 * the main thread. Each public method reports failure its own way: null from a failed GET, an
 * error string from a failed download, and an IOException thrown from an upload.
 */
package com.beldabex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 与游戏服务器之间的 http 请求
 **/
public class NetWorkTask {
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 10 s to connect, then 30 s of socket silence before a read times out.
		httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 30000);
		return httpClient.execute(request);
	}

	// 返回应答内容，没有应答时返回 null
	public static String sendGetHttpRequest(String url) {
		try {
			HttpResponse response = execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// A 200 with an empty body counts as no answer, as does any other status.
			if (response.getStatusLine().getStatusCode() == 200 && body.length() > 0) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 把应答保存到 localPath，成功返回 null，否则返回出错原因
	public static String downFileFromHttp(String localPath, String url) {
		try {
			HttpResponse response = execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				// The unread body is consumed to release the connection before the status line is
				// returned as the reason.
				EntityUtils.consume(response.getEntity());
				return response.getStatusLine().toString();
			}
			OutputStream out = new FileOutputStream(localPath);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}

	// 上传文件，返回服务器的应答；deleteOnSuccess 时服务器应答 success 后删除本地文件
	public static String uploadFile(String filePath, String url, boolean deleteOnSuccess) throws IOException {
		File file = new File(filePath);
		HttpPost post = new HttpPost(url);
		post.setEntity(new FileEntity(file));
		String result = EntityUtils.toString(execute(post).getEntity(), "UTF-8");
		// Only a body of exactly "success" deletes the file; any other text, even with surrounding
		// whitespace, keeps it.
		if (deleteOnSuccess && "success".equals(result)) {
			file.delete();
		}
		return result;
	}
}
