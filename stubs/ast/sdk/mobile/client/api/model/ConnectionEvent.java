// Stand-in for the AST SDK, which no registry serves: a type that ASTPlugin only passes on.
package ast.sdk.mobile.client.api.model;

public class ConnectionEvent {
}
