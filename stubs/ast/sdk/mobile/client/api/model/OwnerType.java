// Stand-in for the AST SDK, which no registry serves: the owner that ASTPlugin gives a property.
package ast.sdk.mobile.client.api.model;

public enum OwnerType {
	OWNER_DEVICE
}
