/*
 * Boots the example app in Robolectric, takes the ASTPlugin instance from the web view's plugin
 * manager and drives it through execute with JSON arguments, as JavaScript calls would. Each call
 * gets a fresh Recorder whose queue keeps every result the plugin sends, so one action can be
 * checked for several answers in order. The tests chain actions over the app's stored state:
 * checkAuthStatus must first supply an init version, doAuthentication then activates a user, and
 * doLogin, doSetProperty and doGetProperty rely on that activation. Robolectric gives each test a
 * fresh application, so activation and stored preferences do not carry from one test to the next.
 */
package com.draravan.ASTPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import ast.sdk.mobile.client.api.model.AstStatus;
import ast.sdk.mobile.client.api.model.ConfigAttribute;

import com.draravan.example.MainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs ASTPlugin as the example app's Cordova PluginManager creates it, over the AST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ASTPluginTest {
	/**
	 * PluginResult.getStatus returns an int, so expected statuses are kept as enum ordinals to
	 * compare against it.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	/** Records what the plugin sends, which may come from Cordova's thread pool. */
	static class Recorder extends CallbackContext {
		/**
		 * A blocking queue lets next wait for answers sent later from another thread; it is
		 * unbounded, so the plugin's add never has to wait.
		 */
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

		Recorder() {
			// The callback id is fixed and the web view is null; sendPluginResult is overridden,
			// so no result is ever forwarded to JavaScript.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		PluginResult next() throws InterruptedException {
			// Waits up to ten seconds for answers sent from a background thread, then fails the
			// test with "no answer" instead of hanging on a missing result.
			PluginResult result = results.poll(10, TimeUnit.SECONDS);
			assertNotNull("no answer", result);
			return result;
		}
	}

	private MainActivity activity;
	private ASTPlugin plugin;

	@Before
	public void startApp() throws Exception {
		// setup runs create, start, post-create, resume and visible, so onCreate has run and the
		// Cordova web view exists before the plugin is looked up.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView is a protected field of CordovaActivity, and this test is neither a subclass nor
		// in its package, so it is read by reflection.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		// getPlugin hands back the instance Cordova itself uses for this web view, creating it on
		// first request, so the test drives the plugin as the app configured it.
		plugin = (ASTPlugin) ((CordovaWebView) appView.get(activity)).getPluginManager()
				.getPlugin("ASTPlugin");
	}

	/**
	 * Turns the varargs into the JSONArray execute receives; the boolean execute returns is
	 * ignored here and checked only in pluginChecksAnswerTheirMessages.
	 */
	private Recorder call(String action, Object... args) {
		Recorder recorder = new Recorder();
		plugin.execute(action, new JSONArray(Arrays.asList(args)), recorder);
		return recorder;
	}

	/**
	 * A successful login answers one multipart result: part 0 is the user's full name and part 1
	 * an empty string. keepCallback is true only when a token registration follows on the same
	 * callback.
	 */
	private static void assertLoggedIn(PluginResult result, boolean keepCallback) {
		assertEquals(OK, result.getStatus());
		assertEquals(PluginResult.MESSAGE_TYPE_MULTIPART, result.getMessageType());
		assertEquals("Jane Doe", result.getMultipartMessage(0).getStrMessage());
		assertEquals("", result.getMultipartMessage(1).getStrMessage());
		assertEquals(keepCallback, result.getKeepCallback());
	}

	/**
	 * The registration is the last answer of the chain, so it must release the callback with
	 * keepCallback false.
	 */
	private static void assertTokenRegistered(Recorder recorder) throws InterruptedException {
		PluginResult result = recorder.next();
		assertEquals(OK, result.getStatus());
		assertEquals("SuccessfulPushTokenRegistration", result.getStrMessage());
		assertFalse(result.getKeepCallback());
	}

	/** Gives the init version, then activates the device for jane.doe with the push token. */
	private void authenticate(String token) throws InterruptedException {
		// The answer is read but not checked: before activation it is an error, and the call is
		// only there to hand the plugin its init version.
		call("checkAuthStatus", "1.2.3").next();
		// Arguments are app id, user, password and push token; any token other than the string
		// "null" makes a registration answer follow the login.
		Recorder recorder = call("doAuthentication", "app", "jane.doe", "secret", token);
		assertLoggedIn(recorder.next(), true);
		assertTokenRegistered(recorder);
	}

	/**
	 * doGetProperty answers the stored push token as a plain string message.
	 */
	private String pushToken() throws InterruptedException {
		PluginResult result = call("doGetProperty").next();
		assertEquals(OK, result.getStatus());
		return result.getStrMessage();
	}

	@Test
	public void checkAuthStatusAnswersErrorUntilActivated() throws Exception {
		// No user is activated yet, so even a call that gives a version fails.
		assertEquals(ERROR, call("checkAuthStatus", "1.2.3").next().getStatus());
		authenticate("token");
		// No version is passed here, so the one given before activation is still held by the
		// plugin.
		assertEquals(OK, call("checkAuthStatus").next().getStatus());
		// The stored token carries a "GCM:" prefix ahead of the value the caller passed.
		assertEquals("GCM:token", pushToken());
	}

	@Test
	public void doAuthenticationRegistersDeviceNameAndPushToken() throws Exception {
		authenticate("token");
		// Reads the shared preferences file "ast-client" directly: the key joins owner type and
		// property key with a slash, as AstClient.setProperty builds it, and the value is Base64
		// without line wraps.
		String deviceName = activity.getSharedPreferences("ast-client", Context.MODE_PRIVATE)
				.getString("OWNER_DEVICE/KS.DeviceName", null);
		// The registered device name must be the device model string.
		assertEquals(Build.MODEL, new String(Base64.decode(deviceName, Base64.NO_WRAP)));
		assertEquals("GCM:token", pushToken());
	}

	@Test
	public void doLoginLogsInTheActivatedUserOnly() throws Exception {
		authenticate("token");
		// The token "null" means no token, so this login is a single answer that releases the
		// callback.
		Recorder recorder = call("doLogin", "jane.doe", "null");
		assertLoggedIn(recorder.next(), false);

		// Only the activated user may log in; any other name is refused, the message being
		// UNKNOWN_USER's numeric code as a string.
		PluginResult refused = call("doLogin", "john", "null").next();
		assertEquals(ERROR, refused.getStatus());
		assertEquals(String.valueOf(AstStatus.UNKNOWN_USER.getCode()), refused.getMessage());
	}

	@Test
	public void activationWithoutPasswordAnswersItsStatusCode() throws Exception {
		call("checkAuthStatus", "1.2.3").next();
		// An empty password fails activation with ACTIVATION_FAILED's code as the message, and the
		// device stays unactivated, so the following check still fails.
		PluginResult refused = call("doAuthentication", "app", "jane.doe", "", "null").next();
		assertEquals(ERROR, refused.getStatus());
		assertEquals(String.valueOf(AstStatus.ACTIVATION_FAILED.getCode()), refused.getMessage());
		assertEquals(ERROR, call("checkAuthStatus").next().getStatus());
	}

	@Test
	public void doSetPropertyRegistersTheStoredTokenAgain() throws Exception {
		authenticate("token");
		call("checkAuthStatus").next();
		// doSetProperty takes no arguments: it answers the login again and then re-registers the
		// token that authenticate stored.
		Recorder recorder = call("doSetProperty");
		assertLoggedIn(recorder.next(), true);
		assertTokenRegistered(recorder);
	}

	@Test
	public void doGetPropertyWithoutTokenAnswersItsStatusCode() throws Exception {
		call("checkAuthStatus", "1.2.3").next();
		// With the token "null" no token is stored, so the later lookup ends with
		// PROPERTY_NOT_FOUND's code.
		assertLoggedIn(call("doAuthentication", "app", "jane.doe", "secret", "null").next(), false);
		PluginResult missing = call("doGetProperty").next();
		assertEquals(ERROR, missing.getStatus());
		assertEquals(String.valueOf(AstStatus.PROPERTY_NOT_FOUND.getCode()), missing.getMessage());
	}

	@Test
	public void secondLoginWritesItsOwnToken() throws Exception {
		authenticate("first");
		// A later login with a new token replaces the stored one; pushToken then shows the second
		// value, not the first.
		Recorder recorder = call("doLogin", "jane.doe", "second");
		assertLoggedIn(recorder.next(), true);
		assertTokenRegistered(recorder);
		assertEquals("GCM:second", pushToken());
	}

	@Test
	public void pluginChecksAnswerTheirMessages() throws Exception {
		// Without a prior checkAuthStatus no init version exists, and that check answers before
		// the action itself runs.
		assertEquals("init version not provided!", call("doGetProperty").next().getStrMessage());
		// "1.x" has a part that is not a number and "256.0.0" a part larger than one byte holds;
		// both must give the same conversion message.
		for (String version : new String[] {"1.x", "256.0.0"}) {
			assertEquals("failed to convert init version to byte array!",
					call("checkAuthStatus", version).next().getStrMessage());
		}
		Recorder badArguments = new Recorder();
		// execute is called directly because its return value matters: false for too few arguments
		// and for an unknown action, each still answered with a message.
		assertFalse(plugin.execute("doLogin", new JSONArray(), badArguments));
		// Only the fixed prefix is compared, since more text follows it.
		assertTrue(badArguments.next().getStrMessage().startsWith("invalid arguments "));
		Recorder unknown = new Recorder();
		assertFalse(plugin.execute("doLogout", new JSONArray(), unknown));
		assertEquals("action doLogout not supported!", unknown.next().getStrMessage());
	}

	@Test
	public void hasPermissionAnswersReadPhoneState() throws Exception {
		// Robolectric denies permissions until the application's shadow grants them, so the answer
		// flips from "false" to "true".
		assertEquals("false", call("hasPermission").next().getStrMessage());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("true", call("hasPermission").next().getStrMessage());
	}

	@Test
	public void requestPermissionAnswersGrantAndDenial() throws Exception {
		// The request is answered only once answer delivers the user's reply, so next must be
		// called after answer.
		Recorder granted = call("requestPermission");
		answer(new int[] {PackageManager.PERMISSION_GRANTED});
		PluginResult grant = granted.next();
		assertEquals(OK, grant.getStatus());
		// A grant answers OK with the message "2"; a denial answers ERROR with "1".
		assertEquals("2", grant.getMessage());

		Recorder denied = call("requestPermission");
		answer(new int[] {PackageManager.PERMISSION_DENIED});
		PluginResult denial = denied.next();
		assertEquals(ERROR, denial.getStatus());
		assertEquals("1", denial.getMessage());
	}

	/** Delivers the user's answer to the activity's permission request, as Android does. */
	private void answer(int[] grantResults) {
		// Robolectric records the permission request as an activity started for result, whose
		// intent carries the requested names.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(permissions));
		Intent result = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
		// Hands the reply to the activity as Android would for this request; Cordova then passes
		// it to the plugin that asked.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	@Test
	public void onServiceFailureAnswersTheReason() throws Exception {
		Recorder recorder = call("checkAuthStatus", "1.2.3");
		recorder.next();
		// Session null, offer 0, reason 7: the failure is answered on the callback of the
		// preceding checkAuthStatus call, with the reason as its message.
		plugin.onServiceFailure(null, 0, 7);
		PluginResult failure = recorder.next();
		assertEquals(ERROR, failure.getStatus());
		assertEquals("7", failure.getMessage());
		// Exactly one failure answer is sent; poll without a timeout returns null on an empty
		// queue.
		assertNull(recorder.results.poll());
	}

	@Test
	public void getConfigValueAnswersSettings() {
		// The plugin selects settings by ordinal, so attributes are taken by position; values come
		// back as String, Integer or Boolean and are compared boxed.
		ConfigAttribute[] attributes = ConfigAttribute.values();
		assertEquals(".*", plugin.getConfigValue(attributes[0]));
		assertEquals("software", plugin.getConfigValue(attributes[3]));
		assertEquals(600, plugin.getConfigValue(attributes[4]));
		assertEquals(5, plugin.getConfigValue(attributes[6]));
		assertEquals("http://www.google.de", plugin.getConfigValue(attributes[7]));
		assertEquals(false, plugin.getConfigValue(attributes[14]));
		assertEquals("", plugin.getConfigValue(attributes[1]));
	}
}
