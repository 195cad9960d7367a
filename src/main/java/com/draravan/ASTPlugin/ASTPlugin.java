/*
 * Bridges Cordova JavaScript calls to an AstClient authentication flow and answers through the
 * CallbackContext of the latest execute call. execute stores the action and its arguments in
 * fields, creates the client when needed, and starts initialization on the Cordova thread pool.
 * The client then drives the flow through listener callbacks: activation, login, then either a
 * property read of the push token or one or two property writes (device model, then push token).
 * Callbacks read the shared fields action, statusCheck, the credentials and pushToken, so a new
 * execute call during a running flow changes how that flow continues. Error paths and the
 * get-property path reset the client after reporting.
 */
package com.draravan.ASTPlugin;

import android.content.pm.PackageManager;
import android.os.Build;

import ast.sdk.mobile.client.api.AstClient;
import ast.sdk.mobile.client.api.AstListener;
import ast.sdk.mobile.client.api.model.AstStatus;
import ast.sdk.mobile.client.api.model.BarData;
import ast.sdk.mobile.client.api.model.ConfigAttribute;
import ast.sdk.mobile.client.api.model.ConnectionEvent;
import ast.sdk.mobile.client.api.model.DisplayMessage;
import ast.sdk.mobile.client.api.model.Event;
import ast.sdk.mobile.client.api.model.KeyData;
import ast.sdk.mobile.client.api.model.OwnerType;
import ast.sdk.mobile.client.api.model.Property;
import ast.sdk.mobile.client.api.model.ReasonCode;
import ast.sdk.mobile.client.api.model.ServiceEvent;
import ast.sdk.mobile.client.api.model.Session;
import ast.sdk.mobile.client.api.model.TaskList;
import ast.sdk.mobile.client.api.model.ValueType;
import ast.sdk.mobile.client.factory.AstClientFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ASTPlugin extends CordovaPlugin implements AstListener {
	private AstClient astClient;

	/**
	 * Name of the last executed action; callbacks branch on it, and onSetPropertyEnd rewrites it
	 * to doSetProperty to start the token write.
	 */
	private String action;

	/**
	 * Kept across calls: doAuthentication never sets it, so it needs an earlier checkAuthStatus or
	 * doLogin to have supplied a version.
	 */
	private String initVersion;
	/**
	 * True only for checkAuthStatus; it makes onActivationBegin report ERROR and onLoginBegin
	 * report OK instead of going on, so a status check stops before activate or login.
	 */
	private boolean statusCheck;
	private String appId;
	private String username;
	private String password;

	/**
	 * Either a "GCM:"-prefixed token or null; being non-null keeps the login callback open and
	 * triggers a second property write.
	 */
	private String pushToken;
	/**
	 * False during the first set-property round (device model) and true during the push token
	 * round.
	 */
	private boolean pushTokenRequest;

	/**
	 * Replaced on every execute call; every listener result goes to the most recent caller.
	 */
	private CallbackContext callbackContext;

	/**
	 * Static, so it outlives a plugin instance; a mismatch with this instance's hashCode means the
	 * client was built with another instance as listener and must be rebuilt.
	 */
	private static int lastHashCode;

	/**
	 * Request code matched in onRequestPermissionResult to tell this permission request apart.
	 */
	private static final int READ_PHONE_STATE = 42;
	

	@Override
	public boolean execute(final String action, JSONArray args,
			final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;

		// A JSONException from any parser, e.g. doLogin with no arguments, becomes an "invalid
		// arguments" ERROR and stops before the client is touched.
		try {
			this.action = action;
			if ("checkAuthStatus".equals(action)) {
				parseStatusArgs(args);
			} else if ("doAuthentication".equals(action)) {
				parseAuthenticationArgs(args);
			} else if ("doLogin".equals(action)) {
				parseLoginArgs(args);
			} else if ("doSetProperty".equals(action)) {
				// push token registration
				statusCheck = false;
			} else if ("doGetProperty".equals(action)) {
				statusCheck = false;
			} else if ("hasPermission".equals(action)) {
                // Answered at once as the string "true" or "false"; the AST client is not used.
                final boolean hasPermission = PermissionHelper.hasPermission(this, "android.permission.READ_PHONE_STATE");
                callbackContext.success(hasPermission ? "true" : "false");
				
				return true;
            } else if ("requestPermission".equals(action)) {
                // The answer arrives later through onRequestPermissionResult, using the
                // callbackContext stored above.
                PermissionHelper.requestPermission(this, READ_PHONE_STATE, "android.permission.READ_PHONE_STATE");
				return true;
			} else {
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.ERROR, String.format("action %s not supported!", action)));
				return false;
			}
		} catch (JSONException ex) {
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, "invalid arguments "
							+ ex.getLocalizedMessage()));
			return false;
		}

		// open AST client
		if (astClient == null || lastHashCode != hashCode()) {
			astClient = AstClientFactory.create(cordova
					.getActivity().getApplicationContext(), this);
			lastHashCode = hashCode();
		}

		if (initVersion == null) {
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, "init version not provided!"));
			return false;
		}

		// Fails for any version that does not parse or is out of range, see versionToBytes.
		final byte[] versionBytes = versionToBytes(initVersion);
		if (versionBytes == null) {
			callbackContext
					.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR,
							"failed to convert init version to byte array!"));
			return false;
		}

		// Runs off the calling thread; reset(0) comes before initialize so each call begins the
		// flow anew.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				astClient.reset(0);

				// ask for new AST status
				AstStatus status = astClient.initialize("en", versionBytes,
						"ExampleApp");
				// Only failures are reported here; success results come later from the listener
				// callbacks.
				if (!(status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE)) {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, status.getCode()));
				}
			}
		});

		return true;
	}

	@Override
	public void onServiceFailure(Session session, int offerId, int serviceReason) {
		callbackContext.sendPluginResult(new PluginResult(
				PluginResult.Status.ERROR, serviceReason));
		astClient.reset(0);
	}

	@Override
	public Object getConfigValue(ConfigAttribute attribute) {
		// Switches on the enum ordinal, so results follow the declaration order of
		// ConfigAttribute; every ordinal not listed yields an empty string.
		switch (attribute.ordinal()) {
		case 8:
		case 9:
			return false;
		case 0:
			return ".*"; // java string regex
		case 5:
		case 6:
			return 5;
		case 4:
			return 600;
		case 3:
			return "software";
		case 7:
			return "http://www.google.de";
		case 13:
			return ".*"; // java string regex
		case 14:
			return false;
		default:
			return "";
		}
	}

	@Override
	public void onActivationBegin(Session session) {
		// For a status check, reaching activation ends the call with a bare ERROR.
		if (statusCheck) {
			callbackContext
					.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			astClient.reset(0);
			return;
		}

		// Needs username, password and appId from an earlier doAuthentication, as these fields
		// persist between calls.
		astClient.activate(session, username.toCharArray(), password,
				appId.toCharArray());
	}

	@Override
	public void onActivationEnd(Session session, AstStatus status) {
		switch (status) {
		case OK:
		case UPDATE_AVAILABLE:
			break;
		default:
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, status.getCode()));
			astClient.reset(0);
			break;
		}
	}

	@Override
	public void onLoginBegin(Session session, List<String> authorities) {
		// For a status check, reaching login means no activation was needed, so OK is sent and the
		// flow stops.
		if (statusCheck) {
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK));
			astClient.reset(0);
			return;
		}

		// only the first authority is used
		astClient.login(session, username.toCharArray(),
				authorities.get(0));
	}

	@Override
	public void onLoginEnd(
			Session session,
			AstStatus status,
			String userfullname, 
			String userImg,
			int serviceDegree, 
			int recognitionLevel) {
		switch (status) {
		case OK:
		case UPDATE_AVAILABLE:
			// user name and picture
			List<PluginResult> resList = new ArrayList<PluginResult>();
			resList.add(new PluginResult(PluginResult.Status.OK, userfullname));
			resList.add(new PluginResult(PluginResult.Status.OK, userImg));
            // doGetProperty skips the name and picture result and goes on to read the stored
            // token.
            if ("doGetProperty".equals(action)) {
            	// Make additional request for push token
				astClient.beginGetProperty(session);
			} else {

                // Keeps the callback open only when a token is pending, so the later
                // "SuccessfulPushTokenRegistration" result can reach the same JavaScript callback.
                PluginResult res = new PluginResult(PluginResult.Status.OK, resList);
                if(pushToken != null)
                   res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
				// Marks the coming write as the first (device model) round for onSetPropertyEnd.
				pushTokenRequest = false;
				astClient.beginSetProperty(session);
            }
			
			break;
		default:
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, status.getCode()));
			astClient.reset(0);
			break;
		}
	}

	@Override
	public void onSetPropertyBegin(Session session, AstStatus status) {
		switch (status) {
		case OK:
		case UPDATE_AVAILABLE:
			
            // pass the push notification token to the AST
            if ("doSetProperty".equals(action) && pushToken != null) {
            	// Register push token
            	astClient.setProperty(session, "KS.pushNotificationToken",
                        pushToken.getBytes(), ValueType.UTF8STRING,
                        OwnerType.OWNER_DEVICE, 10, 0);
			} else {
				// Register device model
				astClient.setProperty(session, "KS.DeviceName", 
						Build.MODEL.getBytes(),
                       ValueType.UTF8STRING,
                       OwnerType.OWNER_DEVICE, 10, 0);
			}
			break;
		default:
			break;
		}	
	}

	@Override
	public void onSetPropertyEnd(Session session, AstStatus status, int setId,
			int numProps) {
		
		switch (status) {
		case OK:
		case UPDATE_AVAILABLE:
			// End of the first round: flips to the token round and, only when a token exists,
			// starts a second write with action set to doSetProperty so onSetPropertyBegin writes
			// the token. Without a token nothing more is sent.
			if (!pushTokenRequest) {
				pushTokenRequest = true;
				if(this.pushToken != null){
					action = "doSetProperty";
					astClient.beginSetProperty(session);
				}					
			} else {
	        	// End of the token round; this result closes the callback kept open by onLoginEnd.
	        	PluginResult result = new PluginResult(PluginResult.Status.OK, "SuccessfulPushTokenRegistration");
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
			}
			break;
		default:
			
			// A failed token write closes the kept callback with NO_RESULT; a failed first round
			// sends nothing.
			if (pushTokenRequest) {
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
				result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
			}
			break;
		}
		
	}

	/**
	 * This and the following empty callbacks are required by AstListener but take no part in this
	 * flow.
	 */
	@Override
	public void onDisplayMessage(Session session, String reserved1,
			DisplayMessage message) {
	}

	@Override
	public void onBarData(Session session, String iden, BarData barData) {
	}

	@Override
	public void onLogoutEnd(AstStatus status) {
	}

	@Override
	public void onTicketReceived(Session session, byte[] ticket) {

	}

	@Override
	public void onGetPropertyEnd(Session session, AstStatus status,
			byte[] value, ValueType type, int setId, int numProps) {
	      if (!(status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE)) {
	          callbackContext.sendPluginResult(new PluginResult(
	                  PluginResult.Status.ERROR, status.getCode()));
	          astClient.reset(0);
	          return;
	      }
	      // Decodes the property bytes with the platform default charset.
	      callbackContext.sendPluginResult(new PluginResult(
	              PluginResult.Status.OK, new String(value)));
	      astClient.reset(0);
	}

	@Override
	public void onGetPropertyBegin(Session session, AstStatus status) {
		switch (status) {
		case OK:
		case UPDATE_AVAILABLE:
            // get the push notification token from the AST
            if ("doGetProperty".equals(action)) {
				astClient.getProperty(session, "KS.pushNotificationToken", OwnerType.OWNER_DEVICE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onKeyData(String key, KeyData reserved) {
	}

	@Override
	public void onPropertyStatus(String key, OwnerType ownerType,
			Property prop, AstStatus status) {

	}

	@Override
	public void onOperationResult(Session reserved, AstStatus status, int code1) {
	}

	@Override
	public void onServiceEvent(ServiceEvent reserved, ReasonCode code1,
			Object code2) {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onCodeReceived(int code) {
	}

	@Override
	public void onTaskListReceived(Session session,
			TaskList taskList) {

	}

	@Override
	public void onUnlockEnd(AstStatus status) {
	}

	@Override
	public void onShutdown() {
	}

	@Override
	public void onFileListUpdated(AstStatus status, List<String> file) {

	}

	@Override
	public void onIdle() {
	}

	@Override
	public void onFileDownloadStatus(AstStatus status, int fileDownloadStatus) {
	}

	@Override
	public void onLocationResult(Session session,
			AstStatus status, int locationResult) {
	}

	@Override
	public void onServerConnection(Session session, ConnectionEvent eventData) {
	}

	@Override
	public void onTimeout() {
	}

	@Override
	public void onConnectionEvent(Session reserved, ConnectionEvent eventData) {
	}

	@Override
	public void onSessionEnd(Session session, AstStatus status) {
	}

	@Override
	public void onSessionStatus(Session reserved, AstStatus status) {
	}

	@Override
	public void onCloseEnd(AstStatus status) {
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onSessionState(Session reserved, int status) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onSessionClosed(Session reserved) {
	}

	@Override
	public void onSessionCode(Session reserved, int code) {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onEvent(Event reserved) {
	}

	@Override
	public void onSyncEnd(AstStatus status) {
	}

	@Override
	public void onFileListReceived(AstStatus status, List<String> file) {
	}

	@Override
	public void onResetEnd(AstStatus status) {
	}

	@Override
	public void onUpdateEnd(AstStatus status) {
	}

	@Override
	public void onDeregisterEnd(AstStatus status) {
	}

	private void parseAuthenticationArgs(JSONArray args) throws JSONException {
		// Fields change only with exactly four arguments; otherwise earlier credentials and token
		// stay in place.
		if (args.length() == 4) {
			appId = args.getString(0);
			username = args.getString(1);
			password = args.getString(2);
			setPushToken(args.getString(3));
		}
		statusCheck = false;
	}

	private void parseLoginArgs(JSONArray args) throws JSONException {
		// The first two arguments are required, getString throwing if they are missing; a third
		// optional argument replaces initVersion.
		username = args.getString(0);
		setPushToken(args.getString(1));
				
		if (args.length() == 3) {
			if (args.getString(2) != null)
				initVersion = args.getString(2);
		}
		statusCheck = false;
	}

	private void parseStatusArgs(JSONArray args) throws JSONException {
		// With anything other than one argument, initVersion keeps its earlier value.
		if (args.length() == 1) {
			initVersion = args.getString(0);
		}
		statusCheck = true;
	}

	/**
	 * Packs "major.minor.build" into six big-endian bytes: one for major, one for minor, four for
	 * build. For "1.2.3" the result is 01 02 00 00 00 03; missing parts count as zero, so "1.2"
	 * gives 01 02 00 00 00 00. A non-numeric part or a value outside 0..255 (major, minor) or
	 * 0..4294967295 (build) yields null. Build is parsed as long so the full unsigned range fits,
	 * and the int cast keeps its low 32 bits, e.g. 4294967295 becomes FF FF FF FF.
	 */
	private byte[] versionToBytes(String initVersion) {
		
		String[] versions = initVersion.split("\\.");
		int major = 0;
		int minor = 0;
		long build = 0;

		try {
			if (versions.length >= 1)
				major = Integer.parseInt(versions[0]);
			if (versions.length >= 2)
				minor = Integer.parseInt(versions[1]);
			if (versions.length >= 3)
				build = Long.parseLong(versions[2]);

			// check ranges
			if (major < 0 || major > 255 || minor < 0 || minor > 255 || build < 0 || build > 4294967295L) // Convert to unsigned int
				return null;

			ByteBuffer versionBuffer = ByteBuffer.allocate(2 + 4);
			versionBuffer.order(ByteOrder.BIG_ENDIAN);

			versionBuffer.put((byte) major);
			versionBuffer.put((byte) minor);
			versionBuffer.putInt((int) build);

			return versionBuffer.array();

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A null or literal "null" string, as a JSON null comes through getString, clears the token.
	 */
	private void setPushToken(String deviceToken) {
		if ((deviceToken != null) && !(deviceToken.equals("null"))) {
			this.pushToken = "GCM:" + deviceToken;
		} else {
			this.pushToken = null;
		}
	} 

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Uses the callbackContext from the latest execute call; an empty permissions array sends
		// no answer.
		if (requestCode == READ_PHONE_STATE){
			
			if (permissions.length > 0) {
				String permission = permissions[0];
				// JavaScript receives error 1 on denial, success 2 on grant and error 0 otherwise.
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					
					final boolean hasPermission = cordova.hasPermission(permission);
					
					if (!hasPermission){
						callbackContext.error(1);
					} 
					else {
						callbackContext.error(1);
					}		
				} else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callbackContext.success(2);
				} else {
					callbackContext.error(0);
				}
			}
			
		}
	}
}
