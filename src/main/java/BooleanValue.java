/**
 * True converts to 1 and false to 0; getClassPrototype gives the shared false value.
 */
class BooleanValue extends ScriptObject {
	static BooleanValue SHARED_FALSE = new BooleanValue(false);

	boolean value;

	ScriptObject getClassPrototype() {
		return SHARED_FALSE;
	}

	public BooleanValue(boolean value) {
		// Kind 2 marks a boolean, as kind 3 marks a number in ArrayValue.resolveValue.
		this.kind = 2;
		this.value = value;
	}

	String getTypeName() {
		return "boolean";
	}

	/**
	 * Already a primitive, so every hint returns the object itself, unlike ArrayValue, which
	 * becomes a string.
	 */
	ScriptObject toTypedValue(int hint) {
		return this;
	}

	public String toString() {
		if (this.value)
			return "true";
		return "false";
	}

	float toFloat() {
		if (this.value)
			return 1.0F;
		return 0.0F;
	}

	boolean isTruthy() {
		return this.value;
	}
}
