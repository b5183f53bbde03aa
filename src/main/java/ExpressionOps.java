/**
 * Evaluates script operators on ScriptObject values, choosing coercions by each value's integer
 * kind. Arithmetic works in float: operands are reduced with toTypedValue and toFloat, and add
 * switches to text concatenation when a converted operand is kind 4. Logic, ordering and equality
 * return the shared TRUE and FALSE instances, never a fresh BooleanValue or an operand. equal
 * recurses at most once, after converting a kind 5 operand. All shared constants are created by
 * the static initializer, so every method here can rely on them once the class has loaded.
 */
public class ExpressionOps {
    static BooleanValue TRUE;
    
    static BooleanValue FALSE;
    
    static NumberValue ONE;
    
    static NullValue NULL;
    
    static UndefinedValue NIL;
    
    ScriptObject getClassPrototype() {
		return NIL;
    }
    
    ExpressionOps() {
    }
    
    /**
     * Has an effect only when both objects are kind 6: the target is linked to a new object made
     * by the source function. Any other pair of kinds returns with nothing changed.
     */
    static void extend(ScriptObject target, ScriptObject source) {
		if (source.kind == 6 && target.kind == 6) {
		    JavaBridgeFunction sourceFunction = (JavaBridgeFunction) source;
		    ((JavaBridgeFunction) target).linkPrototype(sourceFunction.createObject());
		} else 
		    return;
    }
    
    static ScriptObject add(ScriptObject left, ScriptObject right) {
		// Both operands are converted before the kind test, so a value that converts to kind 4
		// also triggers concatenation.
		left = left.toTypedValue(0);
		right = right.toTypedValue(0);
		// kind 4 is a string: concatenate instead of adding numerically
		if (left.kind == 4 || right.kind == 4) 
		    return new StringValue(new StringBuffer().append(left.toString()).append(right.toString()).toString());
		// Float addition, so large integers lose precision: 16777217 plus 0 gives 16777216.
		return new NumberValue(left.toFloat() + right.toFloat());
    }
    
    static ScriptObject subtract(ScriptObject left, ScriptObject right) {
		return new NumberValue(left.toFloat() - right.toFloat());
    }
    
    static ScriptObject multiply(ScriptObject left, ScriptObject right) {
		return new NumberValue(left.toFloat() * right.toFloat());
    }
    
    static ScriptObject divide(ScriptObject left, ScriptObject right) {
		// Float division never throws: 1/0 gives Infinity and 0/0 gives NaN.
		return new NumberValue(left.toFloat() / right.toFloat());
    }
    
    static ScriptObject increment(ScriptObject value) {
		// Goes through add, so a value converting to kind 4 gets ONE's text appended instead of
		// growing by one.
		return add(value, ONE);
    }
    
    static ScriptObject decrement(ScriptObject value) {
		// Goes through subtract, which has no string branch, so the result is always a
		// NumberValue.
		return subtract(value, ONE);
    }
    
    static BooleanValue logicalAnd(ScriptObject left, ScriptObject right) {
		// right is tested only when left is truthy; the result is a shared boolean, never one of
		// the operands.
		return left.isTruthy() ? (right.isTruthy() ? TRUE : FALSE) : FALSE;
    }
    
    static BooleanValue logicalOr(ScriptObject left, ScriptObject right) {
		// right is tested only when left is falsy.
		return left.isTruthy() ? TRUE : (right.isTruthy() ? TRUE : FALSE);
    }
    
    static BooleanValue logicalNot(ScriptObject value) {
		return value.isTruthy() ? FALSE : TRUE;
    }
    
    static BooleanValue lessThan(ScriptObject left, ScriptObject right) {
		// Both operands are converted with hint 3 before the kind test, so only two values that
		// still have kind 4 compare as text.
		left = left.toTypedValue(3);
		right = right.toTypedValue(3);
		if (left.kind == 4 && right.kind == 4) {
		    String leftText = left.toString();
		    String rightText = right.toString();
		    // Prefix rules decide before compareTo. Equal strings return FALSE here, so "ab" <
		    // "ab" is false, while "ab" < "abc" reaches the next test and gives TRUE.
		    if (leftText.startsWith(rightText)) 
			return FALSE;
		    if (rightText.startsWith(leftText)) 
			return TRUE;
		    if (leftText.compareTo(rightText) < 0) 
			return TRUE;
		    return FALSE;
		}
		// Any NaN operand makes this comparison false, so the result is FALSE.
		if (left.toFloat() < right.toFloat()) 
		    return TRUE;
		return FALSE;
    }
    
    static BooleanValue greaterThan(ScriptObject left, ScriptObject right) {
		// Implemented by swapping the operands, so it shares lessThan's text rules: "abc" > "ab"
		// is TRUE.
		return lessThan(right, left);
    }
    
    static BooleanValue equal(ScriptObject left, ScriptObject right) {
		int leftKind = left.kind;
		int rightKind = right.kind;
		if (leftKind != rightKind) {
		    // Kinds 0 and 1 compare equal to each other without looking at their values.
		    if (leftKind == 1 && rightKind == 0) 
			return TRUE;
		    if (leftKind == 0 && rightKind == 1) 
			return TRUE;
		    if (leftKind == 3 && rightKind == 4) 
			return left.toFloat() == right.toFloat() ? TRUE : FALSE;
		    if (leftKind == 4 && rightKind == 3) 
			return left.toFloat() == right.toFloat() ? TRUE : FALSE;
		    // The kind 5 side is converted with hint 0 and the test recurses. Any pair not listed
		    // falls through to FALSE.
		    if (rightKind == 5 && (leftKind == 4 || leftKind == 3 || leftKind == 2)) 
			return equal(left, right.toTypedValue(0));
		    if (leftKind == 5 && (rightKind == 4 || rightKind == 3 || rightKind == 2)) 
			return equal(left.toTypedValue(0), right);
		    return FALSE;
		}
		// For the same kind, kinds 0 and 1 are always equal.
		if (leftKind == 0) 
		    return TRUE;
		if (leftKind == 1) 
		    return TRUE;
		// Float comparison, so NaN is never equal to itself.
		if (leftKind == 3) 
		    return left.toFloat() == right.toFloat() ? TRUE : FALSE;
		if (leftKind == 4) 
		    return left.toString().equals(right.toString()) ? TRUE : FALSE;
		// Kind 2 values are equal when their truthiness matches.
		if (leftKind == 2) 
		    return left.isTruthy() == right.isTruthy() ? TRUE : FALSE;
		// All remaining kinds compare by reference identity.
		return left == right ? TRUE : FALSE;
    }
    
    static float parseFloat(String text) {
		try {
		    // Float.valueOf trims surrounding whitespace and accepts forms such as "1e3" and
		    // "Infinity"; text that is not a number yields NaN. A null text throws
		    // NullPointerException, which is not caught here.
		    return Float.valueOf(text).floatValue();
		} catch (NumberFormatException e) {
		    return Float.NaN;
		}
    }
    
    static int parseInt(String text) {
		// The result is truncated toward zero: "-3.7" gives -3, NaN gives 0, and values too large
		// saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
		return (int) parseFloat(text);
    }
    
    static {
		// These shared instances, and ScriptObject.defaultRoot, are created as soon as this class loads.
		TRUE = new BooleanValue(true);
		FALSE = new BooleanValue(false);
		ONE = new NumberValue(1.0F);
		ScriptObject.defaultRoot = new ScriptObject();
		NULL = new NullValue();
		NIL = new UndefinedValue();
    }
}
