// Stand-in for the AST SDK, which no registry serves: the value type that ASTPlugin gives a property.
package ast.sdk.mobile.client.api.model;

public enum ValueType {
	UTF8STRING
}
