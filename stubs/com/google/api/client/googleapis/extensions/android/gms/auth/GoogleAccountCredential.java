package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;

/**
 * Stands in for GoogleAccountCredential of google-api-client-android (whose jar needs Play
 * services at run time and has no usingOAuth2(Context, String) from 1.17 on). Each request gets
 * "Bearer <token>" from the GoogleAuthUtil stand-in; missing consent comes out of the request as
 * UserRecoverableAuthIOException. A 401 answer invalidates the token and the request is tried
 * once more, which then asks for consent again.
 */
public class GoogleAccountCredential implements HttpRequestInitializer
{
	private final Context context;
	private final String scope;
	private String accountName;

	private GoogleAccountCredential(Context context, String scope) {
		this.context = context;
		this.scope = scope;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, String scope) {
		return new GoogleAccountCredential(context, "oauth2:" + scope);
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}

	public String getToken() throws IOException, GoogleAuthException {
		return GoogleAuthUtil.getToken(context, accountName, scope);
	}

	public void initialize(HttpRequest request) {
		RequestHandler handler = new RequestHandler();
		request.setInterceptor(handler);
		request.setUnsuccessfulResponseHandler(handler);
	}

	private class RequestHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler
	{
		private boolean retried;
		private String token;

		public void intercept(HttpRequest request) throws IOException {
			try {
				token = getToken();
			} catch (UserRecoverableAuthException e) {
				throw new UserRecoverableAuthIOException(e);
			} catch (GoogleAuthException e) {
				throw new GoogleAuthIOException(e);
			}
			request.getHeaders().setAuthorization("Bearer " + token);
		}

		public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
			if (response.getStatusCode() == 401 && !retried) {
				retried = true;
				GoogleAuthUtil.invalidateToken(context, token);
				return true;
			}
			return false;
		}
	}
}
