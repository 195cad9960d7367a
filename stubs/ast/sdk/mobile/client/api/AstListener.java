// Stand-in for the AST SDK, which no registry serves: only the callbacks that ASTPlugin overrides.
package ast.sdk.mobile.client.api;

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

import java.util.List;

public interface AstListener {
	void onServiceFailure(Session session, int offerId, int serviceReason);
	Object getConfigValue(ConfigAttribute attribute);
	void onActivationBegin(Session session);
	void onActivationEnd(Session session, AstStatus status);
	void onLoginBegin(Session session, List<String> authorities);
	void onLoginEnd(Session session, AstStatus status, String userfullname, String userImg,
			int serviceDegree, int recognitionLevel);
	void onSetPropertyBegin(Session session, AstStatus status);
	void onSetPropertyEnd(Session session, AstStatus status, int setId, int numProps);
	void onDisplayMessage(Session session, String reserved1, DisplayMessage message);
	void onBarData(Session session, String iden, BarData barData);
	void onLogoutEnd(AstStatus status);
	void onTicketReceived(Session session, byte[] ticket);
	void onGetPropertyEnd(Session session, AstStatus status, byte[] value, ValueType type,
			int setId, int numProps);
	void onGetPropertyBegin(Session session, AstStatus status);
	void onKeyData(String key, KeyData reserved);
	void onPropertyStatus(String key, OwnerType ownerType, Property prop, AstStatus status);
	void onOperationResult(Session reserved, AstStatus status, int code1);
	void onServiceEvent(ServiceEvent reserved, ReasonCode code1, Object code2);
	void onDisconnected();
	void onCodeReceived(int code);
	void onTaskListReceived(Session session, TaskList taskList);
	void onUnlockEnd(AstStatus status);
	void onShutdown();
	void onFileListUpdated(AstStatus status, List<String> file);
	void onIdle();
	void onFileDownloadStatus(AstStatus status, int fileDownloadStatus);
	void onLocationResult(Session session, AstStatus status, int locationResult);
	void onServerConnection(Session session, ConnectionEvent eventData);
	void onTimeout();
	void onConnectionEvent(Session reserved, ConnectionEvent eventData);
	void onSessionEnd(Session session, AstStatus status);
	void onSessionStatus(Session reserved, AstStatus status);
	void onCloseEnd(AstStatus status);
	void onConnecting();
	void onSessionState(Session reserved, int status);
	void onCancelled();
	void onSessionClosed(Session reserved);
	void onSessionCode(Session reserved, int code);
	void onConnected();
	void onEvent(Event reserved);
	void onSyncEnd(AstStatus status);
	void onFileListReceived(AstStatus status, List<String> file);
	void onResetEnd(AstStatus status);
	void onUpdateEnd(AstStatus status);
	void onDeregisterEnd(AstStatus status);
}
