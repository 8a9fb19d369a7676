/*
 * Fetches update packages over HTTP with Apache HttpClient on background threads and reports
 * progress, completion and failure through callbacks that the completion paths cast to
 * DownloadService.UpdateDataPK. DownLoadAPK2 POSTs the encoded S_COOKIE to a server, parses the
 * XML reply with ReadXmlElement, and then either hands a standalone .apk URL to DirectDownLoadAPK2
 * or downloads the returned URL itself. The download methods resume partial local files with a
 * Range header and retry after failures. DownLoadAPK2 and DirectDownLoadAPK2 wait out offline
 * periods up to a timeout resource, while download stops after connectionTimes attempts.
 * Makerequest, CheckNormalresponse, GetStringEntity and StreamtoString turn a request into a
 * checked response and then into a string.
 */
package com.beldabex.apk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralranor.bbxkp.fzs.R;
import com.beldabex.bear3.runrunbear3;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NetWorkClient
{
	/**
	 * Shared mutable static; DownLoadAPK2 reads it on every attempt and sends it through
	 * AES.Aes_encode as the POST body.
	 */
	public static String S_COOKIE = "";
	
	public static String DICAPK_S_COOKIE = "";

	public static final String AES_KEY = "YOUR_AES_KEY_16B";

	public static final String REQ_PROPERTY_MESSAGE = "FT_MSG";

	public static final String REQ_PROPERTY_S_COOKIE = "S_COOKIE";

	public static final String REQ_PROPERTY_MESSAGE_CONTACT = "FT_MSG_CONTACT";

	/**
	 * CheckNormalresponse requires both of these response headers on a 200 reply that has no
	 * accept-ranges header.
	 */
	public static final String RES_PROPERTY_SVR = "ft_svr_ret";

	public static final String RES_PROPERTY_DATETIME = "ft_svr_datetime";

	/**
	 * Attempt limit for download; when the last attempt fails, ERROR_TIMEOUT is reported instead
	 * of a file name.
	 */
	private static final int connectionTimes = 5;

	/**
	 * Sentinel values passed to onPostExecuteWithApk in place of a file name, so the receiver must
	 * tell them apart from real names.
	 */
	public static final String ERROR_TIMEOUT = "timeout";

	public static final String ERROR_UPDATE_FILE_NOT_FOUND = "filenotfound";

	public interface UpdateCallBack
	{
		public void updateProgress (int maxProgress, int curProgress);

		public boolean isCanceled ();
	}

	/**
	 * Progress listener polled between chunks; when isCanceled returns true, the download thread
	 * returns without any completion call.
	 */
	public interface UpdateDataPKCallBack
	{
		public void updateProgress (int filetotalsize, int downloadsize);

		public boolean isCanceled ();
	}

	/**
	 * 线程下载的同时只做大小的显示，不处理解压工作，不处理别的东西
	 */
	public static String DirectDownLoadAPK2 (final String url, final UpdateDataPKCallBack update, final Context context)
	{
		// A StringBuffer so the anonymous thread can append to a final reference; it ends up
		// holding the URL's last path segment.
		final StringBuffer filename = new StringBuffer();
		Thread thread = new Thread()
		{

			@Override
			public void run ()
			{
				int filetotalsize = 0;
				long errortime = 0;
				// Resume offset: the available() count of an existing local file with the same
				// name, or 0 when there is none.
				int fileOldBytes = 0;
				int lastIndex = url.lastIndexOf('/');

				String apkFile = url.substring(lastIndex + 1);
				filename.append(apkFile);
				if (DownLoadApkUtil.fileExists(filename.toString(), context))
				{
					FileInputStream fis = DownLoadApkUtil.getInputStream(filename.toString(), context);

					// 读取本地旧文件的长度
					try
					{
						fileOldBytes = fis.available();
						fis.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}

				// An exception escaping the inner loop is logged and the loop restarts, keeping
				// fileOldBytes and filetotalsize, so the next request resumes where writing
				// stopped.
				while (true)
				{
					try
					{
						while (true)
						{
							// While offline, the elapsed seconds since errortime are compared with
							// the notifi_download_timeout resource. Past that limit the thread
							// reports ERROR_TIMEOUT and stops; otherwise it sleeps 10 s and checks
							// again.
							if (!checkNetWorkStatus(context))
							{
								Log.d("test", "download timeOut" + (System.currentTimeMillis() - errortime));
								if ((System.currentTimeMillis() - errortime) / 1000 > context.getResources().getInteger(R.integer.notifi_download_timeout))
								{
									Log.d("test", "download timeOut");
									((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_TIMEOUT);
									return;
								}
								Log.d("test", "download not net");
								Thread.sleep(1000 * 10);
								continue;
							}

							// Back online, so the offline timer starts over from the next failure.
							errortime = 0;
							HttpGet httpRequest = new HttpGet(url);

							HttpResponse httpResponse;
							int filesize;
							DefaultHttpClient httpClient = new DefaultHttpClient();

							//重置链接和读超时时间
							httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
							httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 30000);

							// The Range header asks the server only for the bytes after the local
							// file, so the reported content length is the remaining size.
							if (fileOldBytes > 0)
							{
								// 指定读取的起始位置
								httpRequest.addHeader("RANGE", "bytes=" + String.valueOf(fileOldBytes) + "-");
							}

							httpResponse = httpClient.execute(httpRequest);

							if (httpResponse != null)
							{
								filesize = (int) httpResponse.getEntity().getContentLength();
								Log.d("test", "download contentLength" + filesize);
								// Total is fixed from the first response: remaining length plus
								// bytes already on disk, e.g. 60000 + 40000 = 100000. Later
								// retries keep it, so the loop below stops at the same total.
								if(filetotalsize == 0){
									filetotalsize = filesize + fileOldBytes;
								}
							}
							else
							{
								continue;
							}

							FileOutputStream fos = null;
							InputStream is = null;
							try
							{
								is = httpResponse.getEntity().getContent();

								// Chunk size is one fiftieth of this response's length, e.g. 60000
								// / 50 = 1200 bytes per read.
								int increaseBytes = filesize / 50;
								fos = DownLoadApkUtil.getOutputStream(filename.toString(), context, true);
								int progress = 0;

								//这里便是网络(指的是文件流)链接处理，主要注意的拷贝字节范围使用方法
								while (fileOldBytes <  filetotalsize)
								{
									byte[] buf = new byte[increaseBytes];
									int num = is.read(buf);
									// A short read writes only the num bytes received.
									// Cancellation is checked and progress reported only on this
									// path, on every tenth short read.
									if (num < increaseBytes)
									{
										byte[] newBuf = new byte[num];
										System.arraycopy(buf, 0, newBuf, 0, num);
										fos.write(newBuf);
										fileOldBytes += num;
										
										if (update != null)
										{
											if (update.isCanceled())
											{
												return;
											}

											progress++;
											if (progress % 10 == 0)
											{
												update.updateProgress(filetotalsize, fileOldBytes);
											}
										}
										// The 100 ms pause after each chunk throttles the
										// transfer.
										Thread.sleep(100);

										continue;

									}
									fos.write(buf);
									fileOldBytes += num;
									Thread.sleep(100);
								}
								// The whole file is written once fileOldBytes reaches
								// filetotalsize; the local name then goes to the callback.
								fos.flush();
								((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(filename.toString());
								return;
							}
							catch (Exception e)
							{
								// Stamping the failure time makes the offline timeout count from
								// this error, and continue re-requests from the updated
								// fileOldBytes.
								errortime = System.currentTimeMillis();
								e.printStackTrace();
								continue;
							}
							finally
							{
								// Runs on every exit from the try, including the completion and
								// cancel returns, so each attempt's streams are closed.
								if (fos != null)
								{
									fos.close();
								}
								if (is != null)
								{
									is.close();
								}
							}
						}
					}
					catch (Exception e)
					{
						Log.d("test", "download fail");
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
		// Returns the file name at once, before the thread has downloaded anything; results arrive
		// only through the callback.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Starts a thread that asks the server for a package URL and downloads it, returning null at
	 * once; outcomes reach the caller only through the callback.
	 */
	public static String DownLoadAPK2 (final String url, final UpdateDataPKCallBack update, final Context context)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run ()
			{
				// These survive retries: nowSize is the Range offset on the next attempt, and
				// totalSize stays as first measured.
				String filename = null;
				int totalSize = 0;
				int nowSize = 0;
				long errortime = 0;
				while (true)
				{
					try
					{
						while (true)
						{
							// 检测网络
							if (!checkNetWorkStatus(context))
							{
								if ((System.currentTimeMillis() - errortime) / 1000 > context.getResources().getInteger(R.integer.notifi_download_timeout))
								{
									// On timeout, the partial file is removed through
									// clearTempFile, but only if a name was already learned from
									// the server.
									if (filename != null)
									{
										DownLoadApkUtil.clearTempFile(filename, context);
									}
									((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_TIMEOUT);
									return;
								}
								Thread.sleep(1000 * 10);
								continue;
							}

							errortime = 0;
							HttpPost httpRequest = new HttpPost(url);

							try
							{
								// If encoding fails, the error is logged and the POST goes out
								// with no body.
								String content = AES.Aes_encode(S_COOKIE);
								ByteArrayEntity entity = new ByteArrayEntity(content.getBytes());
								httpRequest.setEntity(entity);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							// Makerequest yields null for failed or unexpected responses, which
							// makes GetStringEntity return null; the loop then retries at once
							// without sleeping.
							HttpResponse httpResponse = Makerequest(httpRequest);
							String outString;
							if ((outString = GetStringEntity(httpResponse)) == null)
							{
								continue;
							}

							// A reply that does not parse as XML ends the thread with no callback.
							Element xmlfile = ReadXmlElement(outString);
							if (xmlfile == null)
							{
								return;
							}
							// A respond element means success; the url element is used first, with
							// udburl as the fallback.
							NodeList retEleList = xmlfile.getElementsByTagName(XML_RESPOND);
							if (retEleList.getLength() != 0)
							{
								String resultTypeStr = retEleList.item(0).getFirstChild().getNodeValue();
								retEleList = xmlfile.getElementsByTagName(NetWorkClient.XML_DATA_LIB_URL);
								if (retEleList.getLength() == 0){
									retEleList = xmlfile.getElementsByTagName(NetWorkClient.XML_USER_LIB_URL);
								}
								if (retEleList.getLength() != 0)
								{
									InputStream is = null;
									FileOutputStream fos = null;
									try
									{
										String libURL = retEleList.item(0).getFirstChild().getNodeValue();

										// 插件包和皮肤包以外的apk交给直接下载处理
										if (libURL.endsWith(".apk") && !libURL.contains("pluginpack") && !libURL.contains("skinpack"))
										{
											((DownloadService.UpdateDataPK) update).isDownApk = true;
											// isDownApk is set and the download is handed to
											// DirectDownLoadAPK2, which runs on its own thread, so
											// this thread can return.
											DirectDownLoadAPK2(libURL, update, context);
											return;
										}

										filename = libURL.substring(libURL.lastIndexOf('/') + 1);
										HttpGet httpRequest1 = new HttpGet(libURL);
										if (nowSize > 0)
										{
											// 重试时从已下载的长度处续传
											httpRequest1.addHeader("RANGE", "bytes=" + String.valueOf(nowSize) + "-");
										}

										DefaultHttpClient httpClient = new DefaultHttpClient();
										httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
										httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 30000);
										HttpResponse httpResponse1 = httpClient.execute(httpRequest1);
										if (httpResponse1 != null)
										{
											int filesize1 = (int) httpResponse1.getEntity().getContentLength();
											// totalSize comes from the first response only, so a
											// resumed response does not lower the target.
											if (totalSize == 0)
											{
												totalSize = filesize1;
											}
											is = httpResponse1.getEntity().getContent();
											// Chunk size is a fiftieth of this response's length,
											// e.g. 500000 / 50 = 10000 bytes per read.
											int step = filesize1 / 50;
											fos = DownLoadApkUtil.getOutputStream(filename, context, true);
											int progress = 0;
											while (nowSize < totalSize)
											{
												byte[] buf = new byte[step];
												int num = is.read(buf);
												if (num < step)
												{
													byte[] newBuf = new byte[num];
													System.arraycopy(buf, 0, newBuf, 0, num);
													fos.write(newBuf);
													nowSize += num;
													if (update != null)
													{
														if (update.isCanceled())
														{
															return;
														}
														progress++;
														if (progress % 10 == 0)
														{
															update.updateProgress(totalSize, nowSize);
														}
													}
													Thread.sleep(100);
													continue;
												}
												fos.write(buf);
												nowSize += num;
												Thread.sleep(100);
											}

											fos.flush();
											((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(filename);
											return;
										}
									}
									catch (Exception e)
									{
										// After a failed transfer, control reaches the continue
										// below, so the whole POST exchange repeats and the file
										// request resumes from nowSize.
										errortime = System.currentTimeMillis();
										e.printStackTrace();
									}
									finally
									{
										try
										{
											if (fos != null)
											{
												fos.close();
											}
											if (is != null)
											{
												is.close();
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
								else
								{
									// A respond element without any URL ends the thread silently.
									return;
								}
								continue;
							}

							// Without a respond element, an error element is reported as
							// ERROR_UPDATE_FILE_NOT_FOUND; any other reply ends the thread without
							// a callback.
							if (xmlfile.getElementsByTagName(NetWorkClient.XML_REP_ERROR).getLength() != 0)
							{
								((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_UPDATE_FILE_NOT_FOUND);
							}
							return;
						}
					}
					catch (Exception e)
					{
						// Catches exceptions outside the transfer try, such as an interrupted
						// sleep or a failed cast, then restarts the outer loop.
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
		return null;
	}

	/**
	 * Makes up to connectionTimes attempts on a background thread and returns the URL at once.
	 */
	public static String download (final String url, final UpdateDataPKCallBack update, final Context context)
	{
		Thread thread = new Thread()
		{
			@Override
			public void run ()
			{
				int fileOldBytes = 0;
				int lastIndex = url.lastIndexOf('/');
				String apkFile = url.substring(lastIndex + 1);

				// 失败后重试，最后一次仍失败则按超时处理
				for (int times = 1; times <= connectionTimes; times++)
				{
					// The local length is read again on each attempt, so a retry resumes after
					// whatever the previous attempt wrote.
					if (DownLoadApkUtil.fileExists(apkFile, context))
					{
						FileInputStream fis = DownLoadApkUtil.getInputStream(apkFile, context);
						try
						{
							fileOldBytes = fis.available();
							fis.close();
						}
						catch (IOException e)
						{
							Log.d("test", "download read file fail");
							e.printStackTrace();
						}
					}

					try
					{
						Log.d("test", "download get begin");
						HttpGet httpRequest = new HttpGet(url);
						DefaultHttpClient httpClient = new DefaultHttpClient();
						httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
						httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 30000);
						Log.d("test", "download connection begin");

						if (fileOldBytes > 0)
						{
							// 从本地已有的长度处续传
							httpRequest.addHeader("RANGE", "bytes=" + String.valueOf(fileOldBytes) + "-");
						}

						HttpResponse httpResponse = httpClient.execute(httpRequest);
						Log.d("test", "download connection end");

						int filesize = 0;
						if (httpResponse != null)
						{
							filesize = (int) httpResponse.getEntity().getContentLength();
							Log.d("test", "download contentLength " + filesize + ", old bytes " + fileOldBytes);
						}

						// 只有完整(200)或续传(206)的应答写入apk，其余按读取失败处理
						int status = httpResponse.getStatusLine().getStatusCode();
						InputStream is = (status == 200 || status == 206) ? httpResponse.getEntity().getContent() : null;
						byte[] buffer = new byte[1024 * 512];
						int downloadSize = fileOldBytes;
						// Total is remaining length plus local bytes, e.g. 300000 + 100000 =
						// 400000. The first progress call shows the resume point before any read.
						int totalSize = filesize + downloadSize;
						update.updateProgress(totalSize, downloadSize);
						// Progress is reported about every 5%: with a 400000 total, step is 20000,
						// and progress accumulates bytes until it reaches that.
						int step = totalSize / 20;
						int progress = 0;
						if (is != null)
						{
							// Getting a readable body resets the attempt counter. If this stream
							// later fails at any attempt, times becomes 1 then 2 in the loop, so a
							// connection that delivered data earns a fresh set of retries.
							times = 1;
							FileOutputStream fos = DownLoadApkUtil.getOutputStream(apkFile, context, true);
							int num;
							while ((num = is.read(buffer)) != -1)
							{
								fos.write(buffer, 0, num);
								downloadSize += num;
								progress += num;
								if (update == null)
								{
									continue;
								}
								if (update.isCanceled())
								{
									return;
								}
								if (progress >= step)
								{
									update.updateProgress(totalSize, downloadSize);
									Log.d("test", "download progress1:" + downloadSize);
									progress = 0;
								}
							}

							fos.flush();

							// When runrunbear3.S_INSTANCE is set, it is told of the finished
							// update before the completion callback runs.
							if (runrunbear3.S_INSTANCE != null)
							{
								runrunbear3.S_INSTANCE.ToLua_setUpdateFinish();
							}

							((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(apkFile);
							return;
						}

						// A status other than 200 or 206 moves to the next attempt without the 10
						// s wait; only the last attempt reports a timeout.
						Log.d("test", "download read error");
						if (times == connectionTimes)
						{
							((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_TIMEOUT);
						}
					}
					catch (IOException e)
					{
						Log.d("test", "download IOException 1");
						// On the final attempt the failure is reported; earlier attempts wait 10 s
						// first. An interrupted wait is ignored and the next attempt starts.
						if (times == connectionTimes)
						{
							Log.d("test", "download IOException");
							((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_TIMEOUT);
						}
						else
						{
							try
							{
								Thread.sleep(1000 * 10);
							}
							catch (InterruptedException e1)
							{
							}
						}
					}
					catch (Exception e)
					{
						Log.d("test", "download Exception 1");
						if (times == connectionTimes)
						{
							Log.d("test", "download Exception");
							((DownloadService.UpdateDataPK) update).onPostExecuteWithApk(ERROR_TIMEOUT);
						}
						else
						{
							try
							{
								Thread.sleep(1000 * 10);
							}
							catch (InterruptedException e1)
							{
							}
						}
					}
				}
			}
		};
		thread.start();
		return url;
	}

	/**
	 * Accepts only status 200 with either an accept-ranges header or both server headers. Anything
	 * else is rejected, including 206, so Makerequest returns null.
	 */
	private static boolean CheckNormalresponse(HttpResponse httpResponse)
	{
		boolean checkOut = true;

		if (httpResponse.getStatusLine().getStatusCode() == 200)
		{
			if (httpResponse.getFirstHeader("accept-ranges") == null)
			{
				if (httpResponse.getFirstHeader(RES_PROPERTY_SVR) == null)
				{
					checkOut = false;

				}
				else if (httpResponse.getFirstHeader(RES_PROPERTY_DATETIME) == null)
				{
					checkOut = false;
				}
			}
		}
		else
		{
			checkOut = false;
		}

		return checkOut;
	}

	/**
	 * Returns only the language part of the default locale, e.g. "en" with no country.
	 */
	public static String Get_SymLang()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Uses a new client per call with a 5 s connect and 10 s read timeout. Returns null on
	 * protocol or I/O errors or when CheckNormalresponse rejects the reply; runtime exceptions
	 * propagate.
	 */
	public static HttpResponse Makerequest (HttpUriRequest httpget)
	{
		HttpResponse response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		//设置请求超时时间
		httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 10000);
		httpClient.getParams().setParameter(org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		try
		{
			response = httpClient.execute(httpget);

			//判断服务器返回数据是否正常
			if (!CheckNormalresponse(response))
			{
				response = null;
			}

			return response;
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Pairs names and values by index, so value needs at least parms.length entries; values are
	 * UTF-8 URL-encoded, e.g. {"a","b"},{"x y","1"} gives "a=x+y&b=1".
	 */
	public static String MakeParam (String[] parms, String[] value)
	{
		int nLen = parms.length;
		String strparam = "";
		for (int i = 0; i < nLen; i++)
		{
			// Reference comparison against the literal; after the first concatenation strparam is
			// a new string object, so later pairs are joined with "&".
			if (strparam != "")
			{
				strparam += "&";
			}
			try
			{
				strparam += parms[i] + "=" + URLEncoder.encode(value[i], "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return strparam;
	}

	/**
	 * Joins lines with their line breaks dropped, decodes with the platform default charset, and
	 * returns null if reading fails.
	 */
	private static String StreamtoString (InputStream Streams)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(Streams), 5000);
		String line = "";
		String retString = "";
		try
		{
			while ((line = reader.readLine()) != null)
			{
				retString += line;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			retString = null;
		}
		return retString;
	}

	/**
	 * Returns null when the response or its entity is null or when reading the body throws.
	 */
	public static String GetStringEntity (HttpResponse httpResponse)
	{
		String strResult = null;
		if (httpResponse != null)
		{
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null)
			{
				InputStream is;
				try
				{
					is = entity.getContent();
					strResult = StreamtoString(is);
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
		}
		return strResult;
	}

	/**
	 * XML tag names searched in server replies; DownLoadApk2 prefers url over udburl and treats
	 * respond and error as success and failure markers.
	 */
	public static final String XML_USER_LIB_URL = "udburl";

	public static final String XML_UPDATESOFT_INFO = "info";

	public static final String XML_DATA_LIB_URL = "url";

	public static final String XML_RESPOND = "respond";

	public static final String XML_REP_ERROR = "error";

	public static final String XML_REP_RESTORE_FILETYPES = "filetype";

	/**
	 * Returns the document's root element, or null for null input, a parser that cannot be built,
	 * or malformed XML.
	 */
	public static Element ReadXmlElement (String strxml)
	{
		if (null != strxml)
		{
			StringReader read = new StringReader(strxml);
			InputSource source = new InputSource(read);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// Turning off external entities stops the parser from loading outside resources
				// named in the reply.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// 解析器不支持这些特性时照常解析
			}
			DocumentBuilder builder = null;
			try
			{
				builder = factory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				return null;
			}
			Document document = null;
			try
			{
				document = builder.parse(source);
			}
			catch (SAXException e)
			{
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			return document.getDocumentElement();
		}
		return null;
	}

	public static final String UPDATE_FLAGS_CHECKONLY = "checkonly";

	public static final String UPDATE_FLAGS_LATEST = "latest";

	public static final String UPDATE_FLAGS_EXPIRED = "expired";

	public static final String UPDATE_FLAGS_NOTEXPIRED = "NOTEXPIRED";

	/**
	 * True when any network that getAllNetworkInfo reports is connected.
	 */
	public static boolean isNetworkAvailable (Context ctContext)
	{
		ConnectivityManager connectivity = (ConnectivityManager) ctContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].isConnected()){
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * The download threads rely on this; it checks only the active network, unlike
	 * isNetworkAvailable, which accepts any connected network.
	 */
	public static boolean checkNetWorkStatus(Context context) {
        boolean is = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = conMgr.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isConnected()) {
            is = true;
        }
        return is;
    }

}
