// Stand-in for the AST SDK's client, which no registry serves. It keeps the device's state in the
// app's SharedPreferences, so a new client of the same app finds it, and answers each call at once
// through the listener on the calling thread. Only the members that ASTPlugin calls.
package ast.sdk.mobile.client.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ast.sdk.mobile.client.api.model.AstStatus;
import ast.sdk.mobile.client.api.model.OwnerType;
import ast.sdk.mobile.client.api.model.Session;
import ast.sdk.mobile.client.api.model.ValueType;

import java.util.Collections;

public class AstClient {
	private static final String USER = "activatedUser";

	private final SharedPreferences store;
	private final AstListener listener;

	public AstClient(Context context, AstListener listener) {
		this.store = context.getSharedPreferences("ast-client", Context.MODE_PRIVATE);
		this.listener = listener;
	}

	/** Each initialize opens a new session, so there is nothing open to end. */
	public void reset(int reason) {
	}

	/** Opens a session, then asks the listener to activate the device or to log in. */
	public AstStatus initialize(String language, byte[] version, String appName) {
		Session session = new Session();
		if (store.getString(USER, null) == null) {
			listener.onActivationBegin(session);
		} else {
			listener.onLoginBegin(session, Collections.singletonList(appName));
		}
		return AstStatus.OK;
	}

	public void activate(Session session, char[] user, String password, char[] appId) {
		if (user.length == 0 || password.isEmpty()) {
			listener.onActivationEnd(session, AstStatus.ACTIVATION_FAILED);
			return;
		}
		store.edit().putString(USER, new String(user)).commit();
		listener.onActivationEnd(session, AstStatus.OK);
		listener.onLoginBegin(session, Collections.singletonList(new String(appId)));
	}

	/** Logs in the activated user; "jane.doe" gets the full name "Jane Doe". */
	public void login(Session session, char[] user, String authority) {
		String name = new String(user);
		if (!name.equals(store.getString(USER, null))) {
			listener.onLoginEnd(session, AstStatus.UNKNOWN_USER, null, null, 0, 0);
			return;
		}
		StringBuilder fullName = new StringBuilder();
		for (String part : name.split("[._ ]+")) {
			if (!part.isEmpty()) {
				fullName.append(fullName.length() > 0 ? " " : "")
						.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		listener.onLoginEnd(session, AstStatus.OK, fullName.toString(), "", 0, 0);
	}

	public void beginSetProperty(Session session) {
		listener.onSetPropertyBegin(session, AstStatus.OK);
	}

	public void setProperty(Session session, String key, byte[] value, ValueType type,
			OwnerType owner, int setId, int numProps) {
		store.edit().putString(owner + "/" + key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
		listener.onSetPropertyEnd(session, AstStatus.OK, setId, numProps);
	}

	public void beginGetProperty(Session session) {
		listener.onGetPropertyBegin(session, AstStatus.OK);
	}

	public void getProperty(Session session, String key, OwnerType owner) {
		String value = store.getString(owner + "/" + key, null);
		if (value == null) {
			listener.onGetPropertyEnd(session, AstStatus.PROPERTY_NOT_FOUND, null,
					ValueType.UTF8STRING, 0, 0);
		} else {
			listener.onGetPropertyEnd(session, AstStatus.OK, Base64.decode(value, Base64.NO_WRAP),
					ValueType.UTF8STRING, 0, 1);
		}
	}
}
