import java.util.StringTokenizer;

class StringValue extends ScriptObject {
	String value;

	String lowerValue;

	int hash;

	static StringValue EMPTY = new StringValue();

	ScriptObject getClassPrototype() {
		return EMPTY;
	}

	public StringValue() {
		this("");
	}

	/**
	 * The hash comes from the lower-cased text, so case-sensitive and case-insensitive lookups
	 * land in the same PropertyTable bucket. value must not be null.
	 */
	public StringValue(String value) {
		this.kind = 4;
		this.value = value;
		lowerValue = value.toLowerCase();
		hash = lowerValue.hashCode();
	}

	/**
	 * A "0x" prefix is read as hex, so "0x1F" gives 31. Other unparsable text, and hex beyond an
	 * int, gives NaN.
	 */
	float toFloat() {
		try {
			return Float.valueOf(value).floatValue();
		} catch (NumberFormatException ex) {
			if (value.startsWith("0x"))
				try {
					return Integer
							.valueOf(value.substring(2, value.length()), 16)
							.floatValue();
				} catch (NumberFormatException hexEx) {
				}
			return Float.NaN;
		}
	}

	String getTypeName() {
		return "string";
	}

	public String toString() {
		return value;
	}

	ScriptObject toTypedValue(int hint) {
		return this;
	}

	/**
	 * Delimiters come back from the tokenizer as tokens. With Renderer.strictMode false, a leading,
	 * doubled or trailing delimiter yields an empty string. For example, "a,,b" gives [a, "", b],
	 * "a," gives [a, ""], and "" gives [""].
	 */
	public ArrayValue split(String delimiters) {
		boolean altFlow = Renderer.strictMode;
		ArrayValue result = new ArrayValue();
		StringTokenizer tokenizer = new StringTokenizer(value, delimiters, true);
		boolean afterDelimiter = true;
		// state != 0: check for more tokens, state == 0: read the next token
		int state;
		if (altFlow) {
			state = 0;
		} else {
			state = 1;
		}
		while (true) {
			if (state != 0) {
				boolean hasMoreTokens = tokenizer.hasMoreTokens();
				while (!hasMoreTokens) {
					hasMoreTokens = afterDelimiter;
					if (!altFlow) {
						if (hasMoreTokens)
							result.append2(new StringValue(""));
						return result;
					}
				}
				state = 0;
				continue;
			}
			String token = tokenizer.nextToken();
			if (token.length() == 1 && delimiters.indexOf(token) != -1) {
				if (afterDelimiter)
					result.append2(new StringValue(""));
				afterDelimiter = true;
				if (!altFlow) {
					state = 1;
					continue;
				}
			}
			result.append2(new StringValue(token));
			afterDelimiter = false;
			state = 1;
		}
	}

	ScriptObject lookupNative(String name) {
		if (name.equals("length"))
			return new NumberValue(this.value.length());
		return null;
	}
}
