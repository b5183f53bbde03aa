/*
 * Holds a script number as a float and turns it into text through one shared US-locale formatter,
 * handing out cached strings for small whole values and fixed words for the infinities and NaN.
 */
import java.text.NumberFormat;

class NumberValue extends ScriptObject {
	static NumberFormat numberFormat = NumberFormat.getInstance(java.util.Locale.US);

	/**
	 * Formatted strings for integral values 0 to 499 are cached and shared.
	 */
	static String[] stringCache = new String[500];

	float value;

	static {
		// With grouping off, 1234 formats as "1234", not "1,234".
		numberFormat.setGroupingUsed(false);
	}

	NumberValue() {
		this.kind = 3;
		this.value = 0.0F;
	}

	NumberValue(float value) {
		this.kind = 3;
		this.value = value;
	}

	String getTypeName() {
		return "number";
	}

	ScriptObject toTypedValue(int hint) {
		return this;
	}

	/**
	 * NaN never equals zero, so it counts as true here.
	 */
	boolean isTruthy() {
		if (this.value == 0.0F)
			return false;
		return true;
	}

	float toFloat() {
		return this.value;
	}

	public String toString() {
		if (this.value < 500.0F && this.value >= 0.0F) {
			int i = (int) this.value;
			// Only whole values use the cache: 12.0 gives i = 12 and a zero difference, while 12.5
			// gives 0.5 and goes to the formatter.
			if (i - this.value == 0.0F) {
				if (stringCache[i] == null)
					stringCache[i] = numberFormat.format(this.value);
				return stringCache[i];
			}
		}
		if (this.value == Float.POSITIVE_INFINITY)
			return "Infinity";
		if (this.value == Float.NEGATIVE_INFINITY)
			return "-Infinity";
		if (Float.isNaN(this.value))
			return "NaN";
		return numberFormat.format(this.value);
	}
}
