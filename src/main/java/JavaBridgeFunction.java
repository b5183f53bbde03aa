/*
 * Callable function object that runs either a script body or reflected Java members. A script
 * function holds its interpreter, code range, register count and argument layout; callFunction
 * takes a pooled frame object per call depth, and execute fills the registers before handing the
 * range to the interpreter. A Java function holds the methods or constructors of one class; a call
 * picks a candidate by the shape of its arguments, converts script values to Java parameters and
 * wraps the result back. linkPrototype ties each function to a fresh prototype whose constructor
 * points back at it.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class JavaBridgeFunction extends ScriptObject {
	/**
	 * Only the last entry, the ArrayValue class, is read here; a Java member whose single
	 * parameter has that type takes the whole argument array.
	 */
	static Class[] knownClasses = { (new JavaBridgeFunction()).getClass(),
			(new ScriptObject()).getClass(),
			(new ArrayValue()).getClass() };

	JavaBridgeFunction next;

	/**
	 * True for reflected Java members, which callFunction dispatches without building a script
	 * frame.
	 */
	boolean fromJava;

	Class javaClass;

	Method[] methods;

	Constructor[] constructors;

	ActionInterpreter definition;

	/**
	 * Passed unchanged, with endPos, to definition.execute as the code range to run.
	 */
	int startPos;

	int endPos;

	int argCount;

	/**
	 * Parallel to argNames for the first argCount arguments: a nonzero entry is that argument's
	 * register index, and zero means it is stored on the frame by name.
	 */
	int[] argSlots;

	String[] argNames;

	/**
	 * Bits read by execute to decide which values get registers: 0x1, 0x4, 0x10, 0x40, 0x80 and
	 * 0x100.
	 */
	int flags;

	/**
	 * Length of the register array; zero leaves registers null.
	 */
	int slotCount;

	static final StringValue thisName = new StringValue("this");

	static final StringValue calleeName = new StringValue("callee");

	static final StringValue constructorName = new StringValue("constructor");

	/**
	 * Shared value returned by getClassPrototype.
	 */
	static JavaBridgeFunction instance = new JavaBridgeFunction();

	/**
	 * Loaded through classForName on first use and cached.
	 */
	static Class stringClass;

	static Class objectClass;

	ScriptObject getClassPrototype() {
		return instance;
	}

	public JavaBridgeFunction() {
		this.javaClass = null;
		this.kind = 6;
	}

	JavaBridgeFunction(ActionInterpreter definition, int startPos,
			int endPos, ScriptObject parentScope, int slotCount,
			int argCount, int[] argSlots, String[] argNames, int flags) {
		this.javaClass = null;
		this.kind = 6;
		fromJava = false;
		this.definition = definition;
		this.startPos = startPos;
		this.endPos = endPos;
		this.parentScope = parentScope;
		this.slotCount = slotCount;
		this.argCount = argCount;
		this.argSlots = argSlots;
		this.argNames = argNames;
		this.flags = flags;
		next = null;
		this.context = definition.context;
		linkPrototype(new ScriptObject());
	}

	JavaBridgeFunction(Class javaClass, Method[] methods) {
		this.javaClass = null;
		this.kind = 6;
		this.javaClass = javaClass;
		this.methods = methods;
		fromJava = true;
		this.context = null;
		flags = 42;
		linkPrototype(new ScriptObject());
	}

	JavaBridgeFunction(Class javaClass, Constructor[] constructors) {
		this.javaClass = null;
		this.kind = 6;
		this.javaClass = javaClass;
		this.constructors = constructors;
		fromJava = true;
		this.context = null;
		flags = 42;
		linkPrototype(new ScriptObject());
	}

	void linkPrototype(ScriptObject proto) {
		putByName("prototype", proto);
		proto.putByName("constructor", this);
	}

	/**
	 * Builds a new object of the prototype's runtime class with that prototype. If reflection
	 * fails, the exception is dropped and ExpressionOps.NULL is returned.
	 */
	ScriptObject createObject() {
		ScriptObject result = ExpressionOps.NULL;
		ScriptObject proto = resolveByName("prototype", false);
		try {
			// newInstance needs a public no-argument constructor in the prototype's class, so the
			// new object has the prototype's concrete type.
			result = (ScriptObject) proto.getClass().newInstance();
			result.setPrototype(proto);
		} catch (Exception ex) {
		}
		return result;
	}

	ScriptObject construct(ArrayValue args, boolean ignoreCase) {
		ScriptObject result;
		// Java constructors build and return their own object; script constructors get a fresh
		// object as both self and this, and that object is returned whatever the body returns.
		if (constructors != null) {
			result = callFunction(null, args, null, ignoreCase);
		} else {
			result = createObject();
			callFunction(result, args, result, ignoreCase);
		}
		return result;
	}

	ScriptObject callFunction(ScriptObject self, ArrayValue args,
			ScriptObject thisValue, boolean ignoreCase) {
		if (fromJava) {
			if (constructors != null)
				return newJavaInstance(args);
			if (methods != null)
				return invokeJavaMethod(self, args);
			return ExpressionOps.NIL;
		}
		// Frames are pooled by objectDepth: each nesting level reuses one ScriptObject emptied of
		// its old properties, and nested calls each take the next slot.
		if (context.engine.objectPool[context.engine.objectDepth] == null)
			context.engine.objectPool[context.engine.objectDepth] = new ScriptObject();
		else
			context.engine.objectPool[context.engine.objectDepth].properties
					.clear();
		ScriptObject frame = context.engine.objectPool[context.engine.objectDepth++];
		frame.context = context;
		frame.parentScope = parentScope;
		frame.assignProperty(thisName, self);
		ScriptObject result = execute(self, args, thisValue, parentScope,
				frame);
		context.engine.objectDepth--;
		return result;
	}

	ScriptObject callMethod(ScriptObject self, ArrayValue args) {
		// Runs the body with self as both definition scope and frame, so named arguments are
		// stored on self and no pooled frame is taken.
		return execute(self, args, null, self, self);
	}

	/**
	 * Fills the register array. Arguments with slot 0 are stored by name on the call frame instead.
	 * Flagged values then take slots from 1 upward in a fixed order: self, arguments, new object,
	 * _root, _parent, global. For example, flags 0x1|0x4 put self in slot 1 and the arguments
	 * array in slot 2. slotCount must cover every slot used.
	 */
	ScriptObject execute(ScriptObject self, ArrayValue args,
			ScriptObject thisValue, ScriptObject definitionScope,
			ScriptObject frame) {
		// A missing argument array becomes an empty one so each declared argument reads as NIL.
		if (args == null && argCount > 0)
			args = new ArrayValue();
		ScriptObject[] registers = null;
		if (slotCount > 0)
			registers = new ScriptObject[slotCount];
		for (int i = 0; i < argCount; i++) {
			int slot = argSlots[i];
			String name = argNames[i];
			if (slot != 0)
				registers[slot] = args.getElement(i);
			else
				frame.putByName(name, args.getElement(i));
		}

		// The flags never fill slot 0; flagged values start at register 1.
		int i = 1;
		if ((flags & 0x1) != 0)
			registers[i++] = self;
		if ((flags & 0x4) != 0) {
			// With no arguments passed, the pooled array for this depth is cleared and reused, so
			// the arguments register is never null.
			if (args == null) {
				int depth = context.engine.objectDepth;
				if (context.engine.arrayPool[depth] == null)
					context.engine.arrayPool[depth] = new ArrayValue();
				else
					context.engine.arrayPool[depth].clear();
				args = context.engine.arrayPool[depth];
			}
			registers[i++] = args;
			args.assignProperty(calleeName, this);
		}
		if ((flags & 0x10) != 0) {
			// The superclass constructor is found two prototype links above this, then through its
			// constructor property; the object it creates replaces thisValue for the body. The
			// cast throws ClassCastException if that value is not a function.
			ScriptObject superConstructor = thisValue
					.resolveValue(ScriptObject.PROTO_KEY, false)
					.resolveValue(ScriptObject.PROTO_KEY, false)
					.resolveValue(constructorName, false);
			ScriptObject superObject = ((JavaBridgeFunction) superConstructor).createObject();
			thisValue = superObject;
			registers[i++] = superObject;
		}
		if ((flags & 0x40) != 0)
			registers[i++] = definitionScope.getByName("_root", false);
		if ((flags & 0x80) != 0)
			registers[i++] = self.resolveByName("_parent", false);
		if ((flags & 0x100) != 0)
			registers[i++] = context.engine.globalObject;
		return definition.execute(self, registers, thisValue, definitionScope,
				frame, startPos, endPos, 0);
	}

	/**
	 * With a single candidate the method is used without scoring. An instance method needs self to
	 * be a javaClass instance; otherwise the result is NIL, as it is when the call throws.
	 */
	private ScriptObject invokeJavaMethod(ScriptObject self, ArrayValue args) {
		Method method = methods[0];
		if (methods.length > 1)
			method = selectMethod(args);
		if (method == null)
			return ExpressionOps.NIL;
		ScriptObject receiver = self;
		// Static methods ignore self and are invoked with a null receiver.
		if (Modifier.isStatic(method.getModifiers()))
			receiver = null;
		else if (!javaClass.isAssignableFrom(self.getClass()))
			return ExpressionOps.NIL;
		Object[] callArgs = convertArgs(method.getParameterTypes(), args);
		Object rawResult = null;
		try {
			rawResult = method.invoke(receiver, callArgs);
		} catch (IllegalAccessException illegalAccessException) {
			return ExpressionOps.NIL;
		} catch (InvocationTargetException invocationTargetException) {
			return ExpressionOps.NIL;
		}
		Class returnType = method.getReturnType();
		// Numeric primitive results all become float NumberValues, so a long of 16777217 comes
		// back as 16777216.
		if (returnType == int.class || returnType == float.class
				|| returnType == byte.class || returnType == double.class
				|| returnType == short.class || returnType == long.class) {
			return new NumberValue(((Number) rawResult).floatValue());
		}
		if (returnType == char.class) {
			return new StringValue(((Character) rawResult).toString());
		}
		if (returnType == boolean.class) {
			return new BooleanValue(((Boolean) rawResult).booleanValue());
		}
		if (returnType == void.class)
			return ExpressionOps.NIL;
		if (returnType == ((stringClass == null) ? (stringClass = classForName("java.lang.String"))
				: stringClass)) {
			return new StringValue((String) rawResult);
		}
		// Any other non-null result must be a ScriptObject, or the cast throws.
		if (rawResult == null)
			return ExpressionOps.NIL;
		return (ScriptObject) rawResult;
	}

	private ScriptObject newJavaInstance(ArrayValue args) {
		Object result = null;
		Constructor constructor = constructors[0];
		if (constructors.length > 1)
			constructor = selectConstructor(args);
		if (constructor == null)
			return ExpressionOps.NIL;
		Object[] callArgs = convertArgs(constructor.getParameterTypes(), args);
		try {
			result = constructor.newInstance(callArgs);
		} catch (InstantiationException instantiationException) {
		} catch (IllegalAccessException illegalAccessException) {
		} catch (InvocationTargetException invocationTargetException) {
		}
		if (result == null)
			return ExpressionOps.NIL;
		return (ScriptObject) result;
	}

	/**
	 * Builds one Java value per parameter, not per argument: extra arguments are dropped and
	 * missing ones read as NIL. Numbers go through toFloat and a cast, so 3.9 becomes int 3 and 65
	 * becomes char 'A'.
	 */
	private Object[] convertArgs(Class[] paramTypes, ArrayValue args) {
		int length = paramTypes.length;
		Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			Class paramType = paramTypes[i];
			ScriptObject value = ExpressionOps.NIL;
			if (args != null)
				value = args.getElement(i);
			if (paramType == int.class) {
				values[i] = new Integer((int) value.toFloat());
			} else if (paramType == float.class) {
				values[i] = new Float(value.toFloat());
			} else if (paramType == long.class) {
				values[i] = new Long((long) value.toFloat());
			} else if (paramType == boolean.class) {
				values[i] = new Boolean(value.isTruthy());
			} else if (paramType == double.class) {
				values[i] = new Double(value.toFloat());
			} else if (paramType == char.class) {
				values[i] = new Character((char) value.toFloat());
			} else if (paramType == short.class) {
				values[i] = new Short((short) value.toFloat());
			} else if (paramType == byte.class) {
				values[i] = new Byte((byte) value.toFloat());
			} else if (paramType == void.class) {
				values[i] = null;
			} else if (value == ExpressionOps.NIL) {
				values[i] = null;
			} else if (paramType == ((stringClass == null) ? (stringClass = classForName("java.lang.String"))
					: stringClass)) {
				values[i] = value.toString();
			} else if (paramType.isAssignableFrom(value.getClass())) {
				values[i] = value;
			} else if (paramType == knownClasses[2]) {
				values[i] = args;
			} else {
				values[i] = null;
			}
		}
		return values;
	}

	/**
	 * Scores each candidate: +1 per primitive parameter given a number or boolean, +1 per String
	 * parameter given a string, +1 per other reference parameter the argument fits, and the score
	 * is set to -100 when a reference parameter does not fit. Matching arity with every parameter
	 * scored adds 100. Members whose single parameter is ArrayValue are held back as the fallback.
	 * For arguments (5, "x"), f(int, String) scores 102 and f(int) scores 1, so f(int, String)
	 * wins; ties keep the earlier method.
	 */
	private Method selectMethod(ArrayValue args) {
		Method best = null;
		Method varargs = null;
		int bestScore = 0;
		int argTotal = 0;
		if (args != null)
			argTotal = args.elements.size();
		// Only candidates scoring zero or more can replace this starting value.
		bestScore = -1;
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			Class[] parameterTypes = method.getParameterTypes();
			int length = parameterTypes.length;
			if (length == 1 && parameterTypes[0] == knownClasses[2]) {
				varargs = method;
				continue;
			}
			int score = 0;
			for (int j = 0; j < length; j++) {
				Class paramType = parameterTypes[j];
				ScriptObject value = ExpressionOps.NIL;
				if (args != null)
					value = args.getElement(j);
				if (paramType.isPrimitive()
						&& ((value instanceof NumberValue) || (value instanceof BooleanValue)))
					score++;
				if (paramType == ((stringClass == null) ? (stringClass = classForName("java.lang.String"))
						: stringClass)
						&& value instanceof StringValue) {
					score++;
				} else if (paramType.isPrimitive()
						|| !paramType.isAssignableFrom(value.getClass())) {
					if (!paramType.isPrimitive())
						score = -100;
				} else {
					score++;
				}
			}
			if (score == length && length == argTotal)
				score += 100;
			if (score > bestScore) {
				best = method;
				bestScore = score;
			}
		}
		if (best == null)
			return varargs;
		// When the best fixed candidate takes fewer parameters than there are arguments, the
		// ArrayValue fallback is preferred if one exists.
		if ((best.getParameterTypes()).length < argTotal && varargs != null)
			return varargs;
		return best;
	}

	/**
	 * Returns the first constructor whose arity equals the argument count and whose parameters all
	 * accept the arguments, otherwise the ArrayValue fallback or null. A primitive parameter needs
	 * a NumberValue, and a parameter of type Object refuses one.
	 */
	private Constructor selectConstructor(ArrayValue args) {
		Constructor varargs = null;
		int argTotal = 0;
		if (args != null)
			argTotal = args.elements.size();
		outer: for (int i = 0; i < constructors.length; i++) {
			Constructor constructor = constructors[i];
			Class[] parameterTypes = constructor.getParameterTypes();
			int length = parameterTypes.length;
			if (length == 1 && parameterTypes[0] == knownClasses[2]) {
				varargs = constructor;
				continue;
			}
			if (argTotal != length)
				continue;
			for (int j = 0; j < length; j++) {
				Class paramType = parameterTypes[j];
				ScriptObject value = args.getElement(j);
				if (paramType.isAssignableFrom((objectClass == null) ? (objectClass = classForName("java.lang.Object"))
						: objectClass)
						&& value instanceof NumberValue)
					continue outer;
				if (paramType.isPrimitive()
						&& !(value instanceof NumberValue))
					continue outer;
			}
			return constructor;
		}
		return varargs;
	}

	String getTypeName() {
		return "function";
	}

	/**
	 * Turns a missing class into NoClassDefFoundError so callers handle no checked exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
