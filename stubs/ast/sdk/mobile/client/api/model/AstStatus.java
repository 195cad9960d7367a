// Stand-in for the AST SDK, which no registry serves: the statuses that the stand-in answers.
package ast.sdk.mobile.client.api.model;

public enum AstStatus {
	OK(0), UPDATE_AVAILABLE(1), ACTIVATION_FAILED(2), UNKNOWN_USER(3), PROPERTY_NOT_FOUND(4);

	private final int code;

	AstStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
