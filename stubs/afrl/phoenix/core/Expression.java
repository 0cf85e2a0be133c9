// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.core;

/**
 * A subscription's expression: its type (such as XPATH) and its text.
 */
public class Expression {

	private final String type;
	private final String expression;

	public Expression(final String type, final String expression) {
		this.type = type;
		this.expression = expression;
	}

	public String getType() {
		return this.type;
	}

	public String getExpression() {
		return this.expression;
	}
}
