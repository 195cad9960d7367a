// Stand-in for the AST SDK, which no registry serves. ASTPlugin.getConfigValue switches on the
// ordinal alone, so the stand-in names its 15 settings by position.
package ast.sdk.mobile.client.api.model;

public enum ConfigAttribute {
	ATTRIBUTE_0, ATTRIBUTE_1, ATTRIBUTE_2, ATTRIBUTE_3, ATTRIBUTE_4, ATTRIBUTE_5, ATTRIBUTE_6,
	ATTRIBUTE_7, ATTRIBUTE_8, ATTRIBUTE_9, ATTRIBUTE_10, ATTRIBUTE_11, ATTRIBUTE_12, ATTRIBUTE_13,
	ATTRIBUTE_14
}
