/*
 * Script array value: elements live in a Vector indexed from zero, with NIL filling gaps, and
 * every other key goes to the inherited named-property table. putProperty, getProperty and
 * resolveValue send numeric-looking string keys and integral number keys to the vector, and
 * "length" reads the vector size. nextKey lists non-NIL indices first and then named keys, keeping
 * its cursor in iterIndex.
 */
import java.text.NumberFormat;
import java.util.Vector;

class ArrayValue extends ScriptObject {
	static NumberFormat indexFormat = NumberValue.numberFormat;

	static StringValue LENGTH_KEY = new StringValue("length");

	Vector elements = new Vector();

	/**
	 * -1 means no enumeration is in progress; nextKey pre-increments it to reach index 0, and it
	 * returns to -1 once enumeration ends.
	 */
	private int iterIndex = -1;

	/**
	 * Shared instance that getClassPrototype returns.
	 */
	static ArrayValue EMPTY = new ArrayValue();

	ScriptObject getClassPrototype() {
		return EMPTY;
	}

	public ArrayValue() {
		this(0);
	}

	public ArrayValue(int size) {
		this.kind = 9;
		this.elements = new Vector(size);
		setLength(size);
	}

	public ArrayValue(ArrayValue source) {
		this.kind = 9;
		int size = source.elements.size();
		this.elements = new Vector(size);
		// Vector.setElementAt only writes below the current size, so the vector is sized first;
		// element objects are shared with the source, not copied.
		this.elements.setSize(size);
		int i = 0;
		// state != 0: check the bound, state == 0: copy one element
		int state;
		if (Renderer.strictMode) {
			state = 0;
		} else {
			state = 1;
		}
		while (true) {
			if (state != 0) {
				if (i >= size)
					return;
				state = 0;
				continue;
			}
			this.elements.setElementAt(source.elements.elementAt(i), i);
			i++;
			state = 1;
		}
	}

	boolean putProperty(StringValue key, ScriptObject value) {
		// Empty keys are refused here, before charAt(0) below would fail on them.
		if (key.value.equals(""))
			return false;
		if (!this.initialized)
			ensureInit();
		if (!canWrite(key))
			return false;
		if (key.value.equals("__proto__"))
			this.prototype = value;
		// "length" is intercepted only when the table already holds a "length" entry; the value is
		// truncated to an int and made positive, so -3.7 resizes the array to three elements.
		if (this.properties.get(key, false) != null
				&& key.value.equals("length")) {
			setLength(Math.abs((int) value.toFloat()));
			return false;
		}
		// A key counts as an index only if it starts with a digit and formats back identically.
		// "02" and "1.5" stay named properties.
		// Writing index 5 into two elements grows the array to six, with NIL in the gap.
		char firstChar = key.value.charAt(0);
		if (firstChar > '/' && firstChar < ':') {
			int index = ExpressionOps.parseInt(key.value);
			String formatted = indexFormat.format(index);
			if (key.value.equals(formatted)) {
				if (index + 1 > this.elements.size())
					setLength(index + 1);
				this.elements.setElementAt(value, index);
				return true;
			}
		}
		this.properties.put(key, value);
		return true;
	}

	ScriptObject resolveValue(ScriptObject name, boolean ignoreCase) {
		// Kind 3 values are NumberValues; only integral ones index the vector, so 2 reads element
		// two while 2.5 goes to the named-property lookup.
		if (name.kind == 3) {
			NumberValue number = (NumberValue) name;
			int index = (int) number.value;
			if (index == number.value)
				return getElement(index);
		}
		return super.resolveValue(name, ignoreCase);
	}

	ScriptObject getProperty(StringValue key, boolean ignoreCase) {
		if (key.value.equals("length"))
			return new NumberValue(this.elements.size());
		char firstChar = key.value.charAt(0);
		if (firstChar > '/' && firstChar < ':') {
			int index = ExpressionOps.parseInt(key.value);
			String formatted = indexFormat.format(index);
			if (key.value.equals(formatted))
				return getElement(index);
		}
		return super.getProperty(key, ignoreCase);
	}

	/**
	 * Out-of-range indices, negative ones included, give NIL rather than throwing.
	 */
	ScriptObject getElement(int index) {
		if (index >= 0 && index < this.elements.size())
			return (ScriptObject) this.elements.elementAt(index);
		return ExpressionOps.NIL;
	}

	void clear() {
		this.elements.removeAllElements();
		this.properties.clear();
	}

	StringValue nextKey() {
		while (++this.iterIndex < this.elements.size()) {
			ScriptObject element = (ScriptObject) this.elements
					.elementAt(this.iterIndex);
			// NIL entries are holes and are skipped; any other element yields its index formatted
			// as a string.
			while (element != ExpressionOps.NIL) {
				element = new StringValue(NumberValue.numberFormat
						.format(this.iterIndex));
				if (!Renderer.strictMode)
					return (StringValue) element;
			}
		}
		String key = this.properties == null ? null : this.properties.nextKey();
		if (key != null)
			return new StringValue(key);
		this.iterIndex = -1;
		return null;
	}

	/**
	 * Returns the new length, so appending to a three-element array returns 4.
	 */
	public int append2(ScriptObject value) {
		this.elements.addElement(value);
		return this.elements.size();
	}

	ScriptObject toTypedValue(int hint) {
		return new StringValue(toString());
	}

	public String toString() {
		boolean altFlow = Renderer.strictMode;
		String result = "";
		if (this.elements.isEmpty())
			return result;
		int size = this.elements.size();
		int i = 0;
		// state != 0: check the bound, state == 0: append one element and a comma
		int state;
		if (altFlow) {
			state = 0;
		} else {
			state = 1;
		}
		while (true) {
			String next;
			if (state != 0) {
				if (i < size - 1) {
					state = 0;
					continue;
				}
				// The last element is added without a trailing comma, so elements 1, 2, 3 render
				// as "1,2,3".
				next = result + this.elements.elementAt(size - 1);
				if (!altFlow)
					return next;
			} else {
				next = result + this.elements.elementAt(i) + ",";
			}
			result = next;
			i++;
			state = 1;
		}
	}

	protected Object clone() {
		// Vector.clone is shallow, so both arrays share element objects; named properties are not
		// copied.
		ArrayValue result = new ArrayValue();
		result.elements = (Vector) this.elements.clone();
		return result;
	}

	private void setLength(int newLength) {
		int size = this.elements.size();
		if (size == newLength)
			return;
		// setSize pads with null, which the loop replaces with NIL; shrinking just drops the tail.
		this.elements.setSize(newLength);
		for (int i = size; i < newLength; i++)
			this.elements.setElementAt(ExpressionOps.NIL, i);
	}
}
