/*
 * Runs one form-encoded HTTP POST off the main thread and hands the response body to a callback
 * listener. onPreExecute and onPostExecute forward to the listener when one is set, while
 * doInBackground builds a new client for each request and shuts it down afterwards. A static
 * session id is shared across tasks: a task built with saveCookie records the server's PHPSESSID,
 * and later tasks built with useCookie send it back in a Cookie header.
 */
package com.tortemex.fhdt.toolbox;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 单独请求网络数据方法
 */
public class NetDataTask extends AsyncTask<String, Integer, String> {
	private NetDataTaskCallBackListener listener;

	private List<BasicNameValuePair> bnvpList;

	private boolean saveCookie;

	private boolean useCookie;

	/**
	 * Static, so one value is shared by every task in the process; it stays null until a PHPSESSID
	 * cookie is saved or setCookie is called.
	 */
	private static String COOKIE_IFENG_SID = null;

	/**
	 * Leaves saveCookie and useCookie false, so a task built this way neither sends nor records
	 * the session id.
	 */
	public NetDataTask(NetDataTaskCallBackListener listener, List<BasicNameValuePair> _bnvpList) {
		this.listener = listener;
		bnvpList = _bnvpList;
	}

	public static void setCookie(String cookie) {
		COOKIE_IFENG_SID = cookie;
	}

	public NetDataTask(NetDataTaskCallBackListener listener, List<BasicNameValuePair> _bnvpList, boolean saveCookie,
			boolean useCookie) {
		this.listener = listener;
		bnvpList = _bnvpList;
		this.saveCookie = saveCookie;
		this.useCookie = useCookie;
	}

	/**
	 * 如需其它读取窗口定制，请参照NetDataTaskCallBackListener 作回调调用
	 */
	@Override
	protected void onPreExecute() {

		if (listener != null) {
			listener.onPreExecute();
		}
	}

	/**
	 * Takes the target URL from params[0] and returns the response body. It returns an empty
	 * string when the status is not 200, when the body is missing or when any exception is thrown.
	 * The list passed in must be an ArrayList because of the trimToSize cast.
	 */
	@Override
	protected String doInBackground(String... params) {
		((ArrayList<BasicNameValuePair>) bnvpList).trimToSize();
		String result = "";
		HttpPost httpPost = null;
		DefaultHttpClient httpClient = null;
		try {
			// 构造HTTPClient接口对象
			httpPost = new HttpPost(params[0]);
			// 设置请求参数
			httpPost.setEntity(new UrlEncodedFormEntity(bnvpList, "utf-8"));

			if (useCookie) {
				if (COOKIE_IFENG_SID != null) {
					// 设置正在被使用的cookie
					httpPost.setHeader("Cookie", "PHPSESSID=" + COOKIE_IFENG_SID);
				}
			}

			// Only URLs starting with "https" get a client with an explicit scheme registry that
			// maps http to port 80 and https to port 443; all other URLs use a default client.
			if (params[0].startsWith("https")) {
				// 使用系统默认的证书校验和主机名校验
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				HttpParams para = new BasicHttpParams();
				HttpProtocolParams.setVersion(para, HttpVersion.HTTP_1_1);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(para, schemeRegistry);
				httpClient = new DefaultHttpClient(ccm, para);
			} else {
				httpClient = new DefaultHttpClient();
			}

			HttpResponse hrp = httpClient.execute(httpPost);
			if (hrp != null) {

				StatusLine sLine = hrp.getStatusLine();
				if (sLine != null) {
					if (sLine.getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity he = hrp.getEntity();
						if (he != null) {
							result = EntityUtils.toString(he);

							// 保存服务器返回的PHPSESSID
							if (saveCookie) {
								// The client is new for this request, so its cookie store holds
								// only cookies from this exchange; the first PHPSESSID found
								// replaces the shared value.
								CookieStore cs = httpClient.getCookieStore();
								if (cs != null) {
									List<Cookie> cList = cs.getCookies();
									if (cList != null) {
										for (Cookie c : cList) {
											if ("PHPSESSID".equals(c.getName())) {
												NetDataTask.setCookie(c.getValue());
												break;
											}
										}
									}
								}
							}

						}
					}
				}
			}
		} catch (Exception ex) {
			result = "";
			ex.printStackTrace();
		} finally {
			// Aborting the request and shutting down the connection manager releases this task's
			// connections, since the client is never reused.
			if (httpPost != null) {
				httpPost.abort();
			}
			if (httpClient != null) {
				ClientConnectionManager manager = httpClient.getConnectionManager();
				if (manager != null) {
					manager.shutdown();
				}
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			Bundle b = new Bundle();
			b.putString("result", result);

			listener.onPostExecute(b);
		}

	}

	public interface NetDataTaskCallBackListener {
		void onPreExecute();

		void onPostExecute(Bundle b);
	}
}
