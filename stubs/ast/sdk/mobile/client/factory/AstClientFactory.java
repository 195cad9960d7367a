// Stand-in for the AST SDK's factory, which no registry serves: a stand-in client bound to the listener.
package ast.sdk.mobile.client.factory;

import android.content.Context;

import ast.sdk.mobile.client.api.AstClient;
import ast.sdk.mobile.client.api.AstListener;

public class AstClientFactory {
	public static AstClient create(Context context, AstListener listener) {
		return new AstClient(context, listener);
	}
}
