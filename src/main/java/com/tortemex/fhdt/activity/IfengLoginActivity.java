/*
 * Signs a user in with a passport account and then with the app's own account, while showing a
 * captcha image. onCreate loads the captcha through authcode. The login button validates the
 * fields, picks a login type from the username's form and calls login. login posts the credentials
 * through NetDataTask; on passport success it builds a User and passes it to loginFM, which calls
 * RequestTool.login. On code 0 loginFM merges the server's fields, saves the user and finishes
 * with RESULT_OK. On a code that RequestTool.shouldRefreshToken accepts, refreshToken stores a new
 * token and calls loginFM again with the same user.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FMRequest;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.RefreshTokenResponse;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.NetDataTask;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 凤凰通行证登陆 type=1用户名登陆 type=2邮箱登陆 type=3手机号登陆
 */
public class IfengLoginActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Tags the Volley requests sent by loginFM and refreshToken.
	 */
	private static final String TAG = "IfengLoginActivity";

	private EditText etUsername;
	private EditText etPassword;
	/**
	 * Holds the captcha text the user types; it is sent as the auth parameter.
	 */
	private EditText etAuth;

	/**
	 * Shows the captcha bitmap that authcode decodes; it is replaced each time a new captcha is
	 * fetched.
	 */
	private ImageView ivAuth;

	/**
	 * Reached only after loginFM has saved the merged user. Records a statistic line made of the
	 * time, "login" and type=ifeng, then returns RESULT_OK with the extra login=true and closes
	 * the screen.
	 */
	private void loginSuccess()
	{

		// 登陆成功回调
		String str = TimeUtil.getIfengStatTime() + "#" + "login" + "#type=ifeng";
		IfengStatistic.ifengStat(str);
		Intent in = new Intent();
		in.putExtra("login", true);
		setResult(RESULT_OK, in);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ifeng_login);

		initBackTopBar(R.string.title_activity_ifeng_login);

		etUsername = (EditText) findViewById(R.id.login_et_email);
		etPassword = (EditText) findViewById(R.id.login_et_password);
		etAuth = (EditText) findViewById(R.id.login_et_auth);

		TextView btnForgetPassword = (TextView) findViewById(R.id.login_b_forget_password);
		TextView btnLogin = (TextView) findViewById(R.id.login_b_login);

		ivAuth = (ImageView) findViewById(R.id.login_et_auth_iv);

		TextView tvChange = (TextView) findViewById(R.id.login_et_auth_tv);

		btnForgetPassword.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvChange.setOnClickListener(this);

		// Fetches the captcha on open, so an image is shown before the first submit.
		authcode();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.login_b_forget_password:
			ActivityHelper.toWebView(IfengLoginActivity.this, "找回密码", "https://id.passport.example/findpass/inputid", false);
			break;
		// Tapping this text fetches a new captcha, which replaces the bitmap in ivAuth.
		case R.id.login_et_auth_tv:
			authcode();
			break;
		case R.id.login_b_login:
			// The && short-circuits, so only the first failing check shows its prompt. For
			// example, an empty username with an empty password shows only input_account.
			if (checkUsername() && checkPassword() && checkAuth())
			{
				String strusername = etUsername.getText().toString().trim();
				String strpassword = etPassword.getText().toString().trim();
				String strauth = etAuth.getText().toString().trim();
				// Hides the soft keyboard before the request starts.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (checkEmail())
				{
					login(strusername, strpassword, strauth, "2");
				}
				else if (checkPhone())
				{
					login(strusername, strpassword, strauth, "3");
				}
				else
				{
					login(strusername, strpassword, strauth, "1");
				}
			}
			break;
		}
	}

	/**
	 * Posts u, k, type, auth and auto to the ifenglogin URL. The passport reply is JSON with an
	 * integer code. Code 1 means success and leads on to loginFM; any other code shows the
	 * server's message.
	 */
	private void login(final String username, final String password, String auth, final String type)
	{
		List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
		bnvpList.add(new BasicNameValuePair("u", username));
		bnvpList.add(new BasicNameValuePair("k", password));
		bnvpList.add(new BasicNameValuePair("type", type));
		bnvpList.add(new BasicNameValuePair("auth", auth));
		bnvpList.add(new BasicNameValuePair("auto", "true"));

		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener()
		{
			@Override
			public void onPreExecute()
			{
				// Every callback checks isDestroy before touching the UI, because the task can
				// finish after the activity is gone.
				if (!isDestroy())
				{
					alert("登录中");
				}
			}

			@Override
			public void onPostExecute(Bundle b)
			{
				if (!isDestroy())
				{
					String result = b.getString("result");
					if (TextUtils.isEmpty(result))
					{
						alert(R.string.network_error);
					}
					else
					{
						try
						{
							JSONObject jsono = new JSONObject(result);
							// The passport reply uses code 1 for success, whereas the app's own
							// reply in loginFM uses 0.
							if (jsono.getInt("code") == 1)
							{
								// Removes the cached user_icon and blanks extra_nickname before
								// the new account's User is built.
								clearUserIcon();
								DictionaryUtils.getInstance().putString("extra_nickname", "");
								// jsono now points at the data object. If data is missing, jsono
								// is null, getString throws and the catch below runs.
								jsono = jsono.optJSONObject("data");
								String token = jsono.getString("token");
                                User user = new User();
                                user.setFmtype("ifeng");
                                user.setPassword(password);
                                user.setIfengsid(token);
								user.setIfengGuid(jsono.optString("guid"));
								// For a username login, the typed name becomes the display name.
								// For email or phone logins, the name is the token text from index
								// 32 on. A token shorter than 32 characters throws and ends in the
								// catch below.
								if (type.equals("1"))
								{
									user.setIfengname(username);
								}
								else
								{
									String name = token.substring(32);
                                    user.setIfengname(name);
								}
                                loginFM(user);
							}
							else
							{
								alert(jsono.getString("message"));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		NetDataTask ndtLogin = new NetDataTask(listener, bnvpList, false, true);
		ndtLogin.execute(getString(R.string.ifenglogin));
	}

	private void clearUserIcon()
	{
		DictionaryUtils.getInstance().remove("user_icon");
	}

	/**
	 * fm账号登陆
	 * 
	 */
	private void loginFM(final User user)
	{

		// Sends the passport-built user to the app's server. A code-0 reply has its data parsed as
		// a User, and those fields are copied onto the same user object, which keeps its password,
		// token, passport name and guid.
		Response.Listener<String> listener = new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				if (!TextUtils.isEmpty(response))
				{
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null && br.getCode() == 0)
					{
						User temp = JsonTool.parseObject(br.getData().toString(), User.class);
						if (temp != null)
						{
							user.setFollowNum(temp.getFollowNum());
							user.setHeadImgUrl(temp.getHeadImgUrl());
							user.setGuid(temp.getGuid());
							user.setSid(temp.getSid());
							user.setUsername(temp.getUsername());
							user.setUserIntro(temp.getUserIntro());
							user.setIsVip(temp.getIsVip());

							String nickName = temp.getNickName();
							// An empty server nickname leaves nickName as it was on user, since
							// every other field is overwritten unconditionally.
							if (!TextUtils.isEmpty(nickName))
							{
								user.setNickName(nickName);
							}
							user.setUserId(temp.getUserId());
							user.setFansNum(temp.getFansNum());
							user.setUserBackgroundUrl(temp.getUserBackgroundUrl());
							// The user is saved before loginSuccess closes the activity.
							user.saveToPreference();
							// 登陆成功回调
							loginSuccess();
							alert(R.string.login_success);
						}
						else
						{
							alert(R.string.login_fail);
						}
					}
					else if (br != null && RequestTool.shouldRefreshToken(br.getCode()))
					{
						// token 过期 刷新token
						refreshToken(user);
					}
					else
					{
						alert(R.string.login_fail);
					}
				}
				else
				{
					alert(R.string.login_fail);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Any Volley failure is reported as a login failure; this path does not attempt a
				// token refresh.
				alert(R.string.login_fail);
				error.printStackTrace();

			}
		};

		RequestTool.login(listener, errorListener, user, TAG);

	}

	/**
	 * Posts the form-encoded appid and appkey to d_base_url plus refreshToken. On code 0 it stores
	 * the returned token under key_token and calls loginFM again. Every failure shows the generic
	 * network toast through the application context instead of alert.
	 */
	private void refreshToken(final User user)
	{
		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if (!TextUtils.isEmpty(response))
				{
					RefreshTokenResponse rtr = JsonTool.parseObject(response, RefreshTokenResponse.class);
					if (rtr != null && rtr.getCode() == 0)
					{
						String token = rtr.getData();
						DictionaryUtils.getInstance().putString(FMApplication.getAppContext().getString(R.string.key_token), token);
						// Retries with the same user. If the server again asks for a refresh, the
						// refresh and login cycle repeats.
						loginFM(user);
					}
					else
					{
						ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
					}
				}
				else
				{
					ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
			}
		};

		List<BasicNameValuePair> para = new ArrayList<BasicNameValuePair>();
		para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
		para.add(new BasicNameValuePair("appkey", FMApplication.getAppContext().getString(R.string.appkey)));
		((ArrayList<BasicNameValuePair>) para).trimToSize();
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string.d_base_url) + FMApplication.getAppContext().getString(R.string.refreshToken),
				URLEncodedUtils.format(para, "UTF-8"), listener, errorListener);
		// Caching is turned off, so each refresh goes to the server.
		req.setShouldCache(false);
		FMApplication.getAppContext().addToRequestQueue(req, TAG);
	}

	/**
	 * Requests the authcode URL with no parameters. The result string is turned back into bytes
	 * and decoded into the bitmap shown in ivAuth.
	 */
	private void authcode()
	{
		List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();

		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener()
		{
			@Override
			public void onPreExecute()
			{
				if (isDestroy())
				{
				}
			}

			@Override
			public void onPostExecute(Bundle b)
			{
				if (!isDestroy())
				{
					String json = b.getString("result");
					if (TextUtils.isEmpty(json))
					{
						alert(R.string.network_error);
					}
					else
					{
						ByteArrayInputStream in = null;
						try
						{
							// the captcha image arrives as raw bytes in an ISO-8859-1 string
							in = new ByteArrayInputStream(json.getBytes("ISO-8859-1"));
							// decodeStream returns null for data that is not an image, and passing
							// null clears ivAuth.
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							ivAuth.setImageBitmap(bitmap);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						finally
						{
							// The stream is closed in finally, so it is released whether or not
							// the encoding step failed.
							if (in != null)
							{
								try
								{
									in.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		};

		NetDataTask ndtAuth = new NetDataTask(listener, bnvpList, true, false);
		ndtAuth.execute(FMApplication.getAppContext().getString(R.string.authcode));
	}

	private boolean checkUsername()
	{
		String strusername = etUsername.getText().toString().trim();
		if (TextUtils.isEmpty(strusername))
		{
			alert(R.string.input_account);
			return false;
		}
		return true;
	}

	private boolean checkPassword()
	{
		String strpassword = etPassword.getText().toString().trim();
		if (TextUtils.isEmpty(strpassword))
		{
			alert(R.string.input_password);
			return false;
		}
		// A password equal to the R.string.password text is rejected in the same way as an empty
		// one.
		if (strpassword.equals(getString(R.string.password)))
		{
			alert(R.string.input_password);
			return false;
		}
		return true;
	}

	private boolean checkAuth()
	{
		String strauth = etAuth.getText().toString().trim();
		if (TextUtils.isEmpty(strauth))
		{
			alert(R.string.input_auth);
			return false;
		}
		return true;
	}

	private boolean checkEmail()
	{
		String email = etUsername.getText().toString().trim();
		String emailPattern = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
		return !TextUtils.isEmpty(email) && email.matches(emailPattern);
	}

	private boolean checkPhone()
	{
		String tel = etUsername.getText().toString().trim();
		// The pattern allows an optional +86 or 86 prefix, then 1 and ten more digits.
		// "13812345678" and "8613812345678" match; "1381234567" does not.
		String telPattern = "^((\\+86)|(86))?(1)\\d{10}$";
		return !TextUtils.isEmpty(tel) && tel.matches(telPattern);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The MobclickAgent pause and resume calls are paired across the lifecycle for session
		// statistics.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
