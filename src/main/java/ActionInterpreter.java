// ─────────────────────────────────────────────────────────────────────────────
// ActionScript 2.0 bytecode interpreter.
// Operates on SWF's stack-based bytecode format.
// ─────────────────────────────────────────────────────────────────────────────
class ActionInterpreter extends BitStreamReader {
    /**
     * Resource cache handed over at construction; objects built by NewObject and NewMethod get it
     * copied into their context field, and GetTime reads the engine start time through it.
     */
    ResourceCache context;
    int version;                // SWF version from resource
    boolean caseInsensitive;    // pre-v7 = case-insensitive

    // Constant pool
    StringValue[] constantPool;
    /**
     * Number of entries in constantPool. It is replaced whenever a ConstantPool action runs, and
     * the Push value types 8 and 9 index into the pool.
     */
    int constantCount;

    // Operand stack
    int stackSize;
    /**
     * Operand stack with room for 256 entries. Only Enumerate grows it; every other push writes at
     * stackSize directly.
     */
    ScriptObject[] stack;

    // Set by Return and cleared when a block runs to its end, so With and Try pass a return on
    boolean returned;

    /**
     * Points the inherited bit reader at the given bytecode and reads the SWF version from the
     * loader. For example, version 6 gives caseInsensitive = true and version 7 gives false. The
     * stack starts empty, and there is no constant pool until a ConstantPool action defines one.
     */
    ActionInterpreter(byte[] code, ResourceCache ctx) {
        super.data = code;
        context = ctx;
        version = ctx.loader.version;
        caseInsensitive = (version < 7);
        stackSize = 0;
        stack = new ScriptObject[256];
        constantCount = 0;
        constantPool = null;
    }

    // ── Main execution loop ──────────────────────────────────────────────
    // Runs the actions in [startPos, endPos).
    // self = object used to invoke functions
    // superObj = target that marks a super/constructor call in CallMethod
    // definitionScope = scope handed to functions defined here (replaced inside With)
    // scopeChain = initial target for timeline actions
    // depth = nesting level of With blocks
    ScriptObject execute(ScriptObject self, ScriptObject[] registers,
                        ScriptObject superObj, ScriptObject definitionScope, ScriptObject scopeChain,
                        int startPos, int endPos, int depth) {
        // scopeObj is the current target for timeline calls and variable access. SetCurrentObject
        // and SetTarget replace it partway through the block, and an empty SetTarget resets it to
        // scopeChain.
        ScriptObject scopeObj = scopeChain;
        int pos = startPos;

        while (pos < endPos) {
            // Re-seat the shared reader at each action, because nested execute calls made by Try
            // and With move super.pos to other places in the same byte array.
            super.pos = pos;
            int opcode = data[super.pos++] & 0xFF;
            int bodySize = 0;
            // Opcodes with the high bit set carry a 16-bit body length after the opcode byte. For
            // example, a Push at byte 100 with length 5 has its header at 100..102 and its body at
            // 103..107, so pos becomes 108.
            if ((opcode & 0x80) != 0) {
                bodySize = readU16();
            }
            // pos now marks the next action. Handlers read their operands through super.pos, and
            // only Jump, Branch, DefineFunction, DefineFunction2, Try and With move pos further.
            pos = super.pos + bodySize;

            switch (opcode) {
            case 0x00: // End
                // Leaves without touching returned, unlike running off the end of the range.
                return ExpressionOps.NIL;

            case 0x04: // NextFrame
                scopeObj.invokeName("nextFrame", null, false);
                break;

            case 0x05: // PrevFrame
                scopeObj.invokeName("prevFrame", null, false);
                break;

            case 0x06: // Play
                scopeObj.invokeName("play", null, false);
                break;

            case 0x07: // Stop
                scopeObj.invokeName("stop", null, false);
                break;

            case 0x09: // StopAllSounds
                scopeObj.invokeName("stopAllSounds", null, false);
                break;

            case 0x0B: // Sub
            case 0x0C: // Mul
            case 0x0D: // Div
            case 0x10: // LogicalAnd
            case 0x11: { // LogicalOr
                // The right operand is on top, so it is popped first. For a - b, b is popped, then
                // a.
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                if (opcode == 0x0B) stack[stackSize++] = ExpressionOps.subtract(a, b);
                else if (opcode == 0x0C) stack[stackSize++] = ExpressionOps.multiply(a, b);
                else if (opcode == 0x0D) stack[stackSize++] = ExpressionOps.divide(a, b);
                else if (opcode == 0x10) stack[stackSize++] = ExpressionOps.logicalAnd(a, b);
                else stack[stackSize++] = ExpressionOps.logicalOr(a, b);
                break;
            }

            case 0x12: { // LogicalNot
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.logicalNot(a);
                break;
            }

            case 0x14: { // StrLen
                ScriptObject s = stack[--stackSize];
                stack[stackSize++] = new NumberValue(s.toString().length());
                break;
            }

            case 0x17: // Pop
                // Only this handler checks for an empty stack; on an empty stack the Pop does
                // nothing.
                if (stackSize > 0) stackSize--;
                break;

            case 0x18: { // ToInteger
                ScriptObject a = stack[--stackSize];
                // The (int) cast drops the fraction toward zero, so 3.7 becomes 3 and -3.7 becomes
                // -3.
                stack[stackSize++] = new NumberValue((int) a.toFloat());
                break;
            }

            case 0x1C: { // GetVariable
                ScriptObject a = stack[--stackSize];
                // The name is looked up from the current target with the version's case rule.
                stack[stackSize++] = scopeObj.findValue(a, caseInsensitive);
                break;
            }

            case 0x1D: { // SetVariable
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                // Goes through putPropertyChecked on the current target. DefineLocal and
                // SetMember2 call assignProperty instead.
                scopeObj.putPropertyChecked(a, b, caseInsensitive);
                break;
            }

            case 0x20: // SetCurrentObject
                scopeObj = stack[--stackSize];
                break;

            case 0x21: { // StringAdd
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.add(a, b);
                break;
            }

            case 0x22: { // GetProperty
                ScriptObject index = stack[--stackSize];
                ScriptObject target = stack[--stackSize];
                // The numeric property index is turned into a property name by
                // PropertyNames.byIndex.
                String prop = PropertyNames.byIndex((int) index.toFloat());
                // An empty target string means the current target itself. Otherwise the target
                // expression is first resolved from the current target, and the property is read
                // from that.
                if (target.toString().equals("")) {
                    stack[stackSize++] = scopeObj.resolveByName(prop, caseInsensitive);
                } else {
                    stack[stackSize++] = scopeObj.resolveValue(target, caseInsensitive).resolveByName(prop, caseInsensitive);
                }
                break;
            }

            case 0x23: { // SetProperty
                ScriptObject value = stack[--stackSize];
                ScriptObject index = stack[--stackSize];
                ScriptObject target = stack[--stackSize];
                String prop = PropertyNames.byIndex((int) index.toFloat());
                if (target.toString().equals("")) {
                    // Same target rule as GetProperty, but the write goes through validateWrite
                    // and nothing is pushed.
                    scopeObj.validateWrite(prop, value);
                } else {
                    scopeObj.resolveValue(target, caseInsensitive).validateWrite(prop, value);
                }
                break;
            }

            case 0x26: { // Trace
                ScriptObject a = stack[--stackSize];
                // Converts the value by invoking its script-level toString with no arguments, so a
                // script override of toString decides what gets printed.
                System.out.println(a.invokeNameChecked("toString", new ArrayValue(), caseInsensitive));
                break;
            }

            case 0x30: { // RandomNumber
                ScriptObject max = stack[--stackSize];
                // Truncating the product gives an integer in 0..max-1 for a positive max. For
                // example, max 10 gives Math.random()*10 in [0,10), which yields 0 through 9.
                stack[stackSize++] = new NumberValue((int) (Math.random() * max.toFloat()));
                break;
            }

            case 0x34: // GetTime
                // Milliseconds elapsed since the engine recorded its start time.
                stack[stackSize++] = new NumberValue(System.currentTimeMillis() - context.engine.startTime);
                break;

            case 0x3A: { // Delete
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                // Pops the property name, then the object, and pushes whatever deleteValue
                // returns.
                stack[stackSize++] = a.deleteValue(b, caseInsensitive);
                break;
            }

            case 0x3B: { // Delete2
                ScriptObject a = stack[--stackSize];
                // Deletes by name through the current target's scope, rather than from an explicit
                // object.
                stack[stackSize++] = scopeObj.deleteValueInScope(a, caseInsensitive);
                break;
            }

            case 0x3C: { // DefineLocal
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                // Defines the name directly on the current target with assignProperty, with no
                // checked lookup.
                scopeObj.assignProperty(a, b);
                break;
            }

            case 0x3D: { // CallFunction
                ScriptObject funcName = stack[--stackSize];
                ScriptObject argCount = stack[--stackSize];
                ArrayValue args = new ArrayValue();
                // The argument count is popped as a number, and that many arguments follow below
                // it.
                int n = (int) argCount.toFloat();
                for (int i = 0; i < n; i++) {
                    // The first value popped becomes the first argument. For f(1, 2), the compiler
                    // pushes 2, then 1, then the count and the name, so 1 is popped first.
                    args.append2(stack[--stackSize]);
                }
                stack[stackSize++] = scopeObj.invokeOn(funcName, args, caseInsensitive);
                break;
            }

            case 0x3E: // Return
                // Flags the return so that an enclosing Try or With run through a nested execute
                // passes the value out instead of continuing.
                returned = true;
                return stack[--stackSize];

            case 0x40: { // NewObject
                ScriptObject constructor = stack[--stackSize];
                ScriptObject argCount = stack[--stackSize];
                ArrayValue args = new ArrayValue();
                int n = (int) argCount.toFloat();
                for (int i = 0; i < n; i++) {
                    args.append2(stack[--stackSize]);
                }
                stack[stackSize++] = scopeObj.constructValue(constructor, args, caseInsensitive);
                // The new object is given this interpreter's resource cache.
                stack[stackSize - 1].context = context;
                break;
            }

            case 0x41: { // Var (declare local variable)
                ScriptObject varName = stack[--stackSize];
                // Declares the name on the current target with an undefined value.
                scopeObj.assignProperty(varName, ExpressionOps.NIL);
                break;
            }

            case 0x42: { // InitArray
                int count = (int) stack[--stackSize].toFloat();
                ScriptObject arr = new ArrayValue();
                for (int i = 0; i < count; i++) {
                    ScriptObject val = stack[--stackSize];
                    // Elements get keys "0", "1" and so on in pop order, so the value on top of
                    // the stack becomes element 0.
                    arr.putByName("" + i, val);
                }
                stack[stackSize++] = arr;
                break;
            }

            case 0x43: { // InitObject
                int count = (int) stack[--stackSize].toFloat();
                ScriptObject obj = new ScriptObject();
                for (int i = 0; i < count; i++) {
                    // Each pair is popped value first, then key, so the key must sit below its
                    // value on the stack.
                    ScriptObject val = stack[--stackSize];
                    ScriptObject key = stack[--stackSize];
                    obj.assignProperty(key, val);
                }
                stack[stackSize++] = obj;
                break;
            }

            case 0x44: { // TypeOf
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = new StringValue(a.getTypeName());
                break;
            }

            case 0x47: { // Add2
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.add(a, b);
                break;
            }

            case 0x48: { // Less2
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.lessThan(a, b);
                break;
            }

            case 0x49: { // Equals2
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.equal(a, b);
                break;
            }

            case 0x4A: { // ToNumber
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = new NumberValue(a.toFloat());
                break;
            }

            case 0x4B: { // ToString
                ScriptObject a = stack[--stackSize];
                // A value of kind 4 is pushed back unchanged. Any other value is wrapped in a new
                // StringValue built from its toString.
                if (a.kind == 4) {
                    stack[stackSize++] = a;
                } else {
                    stack[stackSize++] = new StringValue(a.toString());
                }
                break;
            }

            case 0x4C: { // Duplicate (dup stack top)
                // Pushes the same reference again; no copy is made.
                ScriptObject top = stack[stackSize - 1];
                stack[stackSize++] = top;
                break;
            }

            case 0x4E: { // GetMember2
                ScriptObject name = stack[--stackSize];
                ScriptObject obj = stack[--stackSize];
                stack[stackSize++] = obj.resolveValue(name, caseInsensitive);
                break;
            }

            case 0x4F: { // SetMember2
                ScriptObject b = stack[--stackSize];   // value
                // Pops value, name, then object, so the object must be pushed first and the value
                // last.
                ScriptObject a = stack[--stackSize];   // name (string)
                ScriptObject obj = stack[--stackSize];  // target object
                obj.assignProperty(a, b);
                break;
            }

            case 0x50: { // Increment
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.increment(a);
                break;
            }

            case 0x51: { // Decrement
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.decrement(a);
                break;
            }

            case 0x52: { // CallMethod
                ScriptObject funcName = stack[--stackSize];
                ScriptObject target = stack[--stackSize];
                ScriptObject argCount = stack[--stackSize];
                int n = (int) argCount.toFloat();
                // args stays null when there are no arguments, so the callMethod and
                // invokeFunction calls below receive null rather than an empty array.
                ArrayValue args = null;
                if (n > 0) {
                    args = new ArrayValue();
                    for (int i = 0; i < n; i++) {
                        args.append2(stack[--stackSize]);
                    }
                }
                // Check for super/this constructor call pattern
                if (target == superObj) {
                    // When the target is the same reference as superObj, an empty or undefined
                    // name calls the target's "constructor" entry, and a non-empty name calls that
                    // method. In both cases the call runs with self, and the target is passed
                    // along to callMethod.
                    if (funcName == ExpressionOps.NIL || funcName.toString().equals("")) {
                        ScriptObject ctor = target.findByName("constructor");
                        stack[stackSize++] = self.callMethod(ctor, args, target, caseInsensitive);
                    } else {
                        ScriptObject fn = target.resolveValue(funcName, caseInsensitive);
                        stack[stackSize++] = self.callMethod(fn, args, target, caseInsensitive);
                    }
                } else {
                    if (funcName == ExpressionOps.NIL || funcName.toString().equals("")) {
                        // An empty or undefined name means the target itself is the function to
                        // call, invoked through self with no extra target.
                        stack[stackSize++] = self.callMethod(target, args, null, caseInsensitive);
                    } else {
                        // Ordinary case: look the method up by name on the target and invoke it
                        // there.
                        stack[stackSize++] = target.invokeFunction(funcName, args, caseInsensitive);
                    }
                }
                break;
            }

            case 0x53: { // NewMethod
                ScriptObject methodName = stack[--stackSize];
                ScriptObject target = stack[--stackSize];
                ScriptObject argCount = stack[--stackSize];
                int n = (int) argCount.toFloat();
                ArrayValue args = new ArrayValue();
                for (int i = 0; i < n; i++) {
                    args.append2(stack[--stackSize]);
                }
                // With a method name, the named member of the target is constructed.
                if (methodName != ExpressionOps.NIL && !methodName.toString().equals("")) {
                    stack[stackSize++] = target.constructValue(methodName, args, caseInsensitive);
                    stack[stackSize - 1].context = context;
                } else if (target.kind == 6) {
                    JavaBridgeFunction fn = (JavaBridgeFunction) target;
                    stack[stackSize++] = fn.construct(args, caseInsensitive);
                    stack[stackSize - 1].context = context;
                } else {
                    stack[stackSize++] = ExpressionOps.NIL;
                }
                break;
            }

            case 0x54: { // InstanceOf
                ScriptObject constructor = stack[--stackSize];
                ScriptObject obj = stack[--stackSize];
                // The result is whatever findInChain returns when asked about the constructor for
                // this object.
                stack[stackSize++] = obj.findInChain(constructor);
                break;
            }

            case 0x55: { // Enumerate
                ScriptObject obj = stack[--stackSize];
                // NULL is pushed first, below the names, so it marks where the enumerated names
                // end.
                stack[stackSize++] = ExpressionOps.NULL;
                StringValue name;
                while ((name = obj.nextKey()) != null) {
                    // Doubles the stack when full, because an object may have more keys than the
                    // free slots. For example, a full 256-slot stack becomes 512 slots.
                    if (stackSize == stack.length) {
                        stack = java.util.Arrays.copyOf(stack, stackSize * 2);
                    }
                    stack[stackSize++] = name;
                }
                break;
            }

            case 0x66: { // StrictEquals
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                // Values of different kinds are unequal without any conversion. Only values of the
                // same kind reach equal.
                if (a.kind == b.kind) {
                    stack[stackSize++] = ExpressionOps.equal(a, b);
                } else {
                    stack[stackSize++] = ExpressionOps.FALSE;
                }
                break;
            }

            case 0x67: { // Greater
                ScriptObject b = stack[--stackSize];
                ScriptObject a = stack[--stackSize];
                stack[stackSize++] = ExpressionOps.greaterThan(a, b);
                break;
            }

            case 0x69: { // Extends (class extends)
                ScriptObject b = stack[--stackSize];    // parentClass
                ScriptObject a = stack[--stackSize];    // subClass
                // Pops the parent class, then the subclass, and links them through
                // ExpressionOps.extend. Nothing is pushed.
                ExpressionOps.extend(a, b);
                break;
            }

            case 0x81: { // GotoFrame
                int frame = readU16();
                ArrayValue args = new ArrayValue();
                // The frame number in the record is passed to gotoAndStop plus one. For example, 0
                // in the record becomes 1.
                args.append2(new NumberValue(frame + 1));
                scopeObj.invokeName("gotoAndStop", args, false);
                break;
            }

            case 0x83: { // GetUrl
                String url = readString();
                String target = readString();
                ArrayValue args = new ArrayValue();
                args.append2(new StringValue(url));
                // Both strings come from the action body, and the URL is the first argument.
                args.append2(new StringValue(target));
                scopeObj.invokeName("getURL", args, false);
                break;
            }

            case 0x87: { // Store
                int regIdx = readU8();
                // Copies the top of the stack into the register without popping it. The index must
                // fall within the registers array supplied by the caller.
                registers[regIdx] = stack[stackSize - 1];
                break;
            }

            case 0x88: { // ConstantPool
                constantCount = readU16();
                // Replaces any earlier pool completely. Later Push constants index into this new
                // pool.
                constantPool = new StringValue[constantCount];
                for (int i = 0; i < constantCount; i++) {
                    constantPool[i] = new StringValue(readString());
                }
                break;
            }

            case 0x8B: { // SetTarget
                String target = readString();
                // An empty name goes back to the block's starting target. Otherwise the name is
                // looked up on the current target, case-sensitively, so nested SetTarget calls are
                // relative to each other.
                if (target.equals("")) {
                    scopeObj = scopeChain;
                } else {
                    scopeObj = scopeObj.getByName(target, false);
                }
                break;
            }

            case 0x8C: { // GoToLabel
                String label = readString();
                ArrayValue args = new ArrayValue();
                args.append2(new StringValue(label));
                scopeObj.invokeName("gotoAndPlay", args, false);
                break;
            }

            case 0x8E: { // DefineFunction2
                String name = readString();
                // The record holds, in order: name, parameter count, register count, 16-bit flags,
                // one (register, name) pair per parameter, and the body length.
                int numParams = readU16();
                int numRegisters = readU8();
                int flags = readU16();
                int[] paramRegs = new int[numParams];
                String[] paramNames = new String[numParams];
                for (int i = 0; i < numParams; i++) {
                    paramRegs[i] = readU8();
                    paramNames[i] = readString();
                }
                int bodySz = readU16();
                // The function body follows right after this action record, so it starts at pos
                // and runs bodySz bytes.
                int fnStart = pos;
                int fnEnd = fnStart + bodySz;
                JavaBridgeFunction fn = new JavaBridgeFunction(
                    this, fnStart, fnEnd, definitionScope, numRegisters, numParams, paramRegs, paramNames, flags);
                if (!name.equals("")) {
                    // A named function is stored on the current target. An anonymous one is pushed
                    // as a value.
                    scopeObj.putByName(name, fn);
                } else {
                    stack[stackSize++] = fn;
                }
                // Skips the body so it is not run now as part of the defining block.
                pos = fnEnd;
                break;
            }

            case 0x8F: { // Try
                int flags = readU8();
                int trySize = readU16();
                int catchSize = readU16();
                int finallySize = readU16();
                String catchVar = null;
                int catchReg = -1;
                // Bit 4 of the flags chooses how the catch target is stored: clear means a
                // variable name string, set means a single register byte. Reading it moves the
                // reader to the start of the try body.
                if ((flags & 4) == 0) {
                    catchVar = readString();
                } else {
                    catchReg = readU8();
                }
                // Execute try body
                ScriptObject result = execute(self, registers, superObj, definitionScope, scopeObj,
                        super.pos, super.pos + trySize, 0);
                // Only try and catch are skipped; the finally block runs inline afterwards
                pos += trySize + catchSize;
                // returned is only still set here if the try body ended through Return, since
                // running off its end clears the flag.
                if (returned) {
                    // A return in the try body still runs the finally block, which may return instead
                    ScriptObject last = execute(self, registers, superObj, definitionScope, scopeObj,
                            pos, pos + finallySize, 0);
                    // If the finally block finished normally, the try body's value is the one
                    // returned, and the flag is set again for callers further out. If the finally
                    // block returned too, its value wins.
                    if (!returned) {
                        returned = true;
                        return result;
                    }
                    return last;
                }
                break;
            }

            case 0x94: { // With
                ScriptObject obj = stack[--stackSize];
                int bodySize2 = readU16();
                // Beyond eight levels of nesting the body is not run at all; it is only skipped.
                if (depth <= 8) {
                    // Names not found on the object are looked up in the scope around it.
                    ScriptObject outer = obj.parentScope;
                    // The object's previous parentScope is saved and put back after the body, so
                    // the same object can be used by other With blocks or at other times.
                    obj.parentScope = scopeObj;
                    // The With object serves both as the starting target and as the definition
                    // scope, so functions defined inside capture it.
                    ScriptObject result = execute(self, registers, superObj, obj, obj,
                            pos, pos + bodySize2, depth + 1);
                    obj.parentScope = outer;
                    // A Return inside the body ends this block too, with returned still set for
                    // any further callers.
                    if (returned) {
                        return result;
                    }
                }
                // Moves past the With body, which follows the action record and is bodySize2 bytes
                // long.
                pos += bodySize2;
                break;
            }

            case 0x96: { // Push
                // One Push can hold several typed values. They are read until the reader reaches
                // the end of the record. Unknown type bytes push nothing.
                int dataEnd = pos;
                while (super.pos < dataEnd) {
                    int valType = readU8();
                    switch (valType) {
                    case 0: { // String
                        String s = readString();
                        stack[stackSize++] = new StringValue(s);
                        break;
                    }
                    case 1: { // Float
                        float f = readFloat();
                        stack[stackSize++] = new NumberValue(f);
                        break;
                    }
                    case 2: // Null
                        stack[stackSize++] = ExpressionOps.NULL;
                        break;
                    case 3: // Undefined
                        stack[stackSize++] = ExpressionOps.NIL;
                        break;
                    case 4: { // Register
                        int ri = readU8();
                        // Pushes the register's current content; a register never written holds
                        // whatever the caller's array holds.
                        stack[stackSize++] = registers[ri];
                        break;
                    }
                    case 5: { // Bool
                        int bVal = readU8();
                        // Only the byte value 1 gives true. For example, 2 gives false.
                        stack[stackSize++] = new BooleanValue(bVal == 1);
                        break;
                    }
                    case 6: { // Double
                        double dVal = readDouble();
                        // Doubles are narrowed to float, so precision beyond float is lost.
                        stack[stackSize++] = new NumberValue((float) dVal);
                        break;
                    }
                    case 7: { // Int
                        int iVal = readInt32();
                        stack[stackSize++] = new NumberValue(iVal);
                        break;
                    }
                    case 8: { // Const8
                        int ci = readU8();
                        // Needs a ConstantPool action earlier in this interpreter, and the index
                        // must be below constantCount.
                        stack[stackSize++] = constantPool[ci];
                        break;
                    }
                    case 9: { // Const16
                        int ci = readU16();
                        stack[stackSize++] = constantPool[ci];
                        break;
                    }
                    }
                }
                break;
            }

            case 0x99: { // Jump (unconditional)
                int offset = readS16();
                // The offset is signed and counted from the end of this action record. For
                // example, offset -10 with pos at 200 continues at 190.
                pos = pos + offset;
                break;
            }

            case 0x9A: { // GetURL2
                ScriptObject urlExpr = stack[--stackSize];
                ScriptObject targetExpr = stack[--stackSize];
                // The method byte is read from the record, and only the target and URL expressions
                // are passed on.
                int method = readU8();
                ArrayValue args = new ArrayValue();
                // Unlike GetUrl, the arguments are passed as target first, then URL, in the order
                // they were popped.
                args.append2(targetExpr);
                args.append2(urlExpr);
                scopeObj.invokeName("getURL", args, false);
                break;
            }

            case 0x9B: { // DefineFunction
                String name = readString();
                int numParams = readU16();
                int[] paramRegs = new int[numParams]; // left empty; old-style functions name their parameters
                String[] paramNames = new String[numParams];
                for (int i = 0; i < numParams; i++) {
                    paramNames[i] = readString();
                }
                int bodySz = readU16();
                int fnStart = pos;
                int fnEnd = fnStart + bodySz;
                JavaBridgeFunction fn = new JavaBridgeFunction(
                    this, fnStart, fnEnd, definitionScope, 4, numParams, paramRegs, paramNames, 0);
                if (!name.equals("")) {
                    scopeObj.putByName(name, fn);
                } else {
                    stack[stackSize++] = fn;
                }
                pos = fnEnd;
                break;
            }

            case 0x9D: { // Branch if true
                ScriptObject cond = stack[--stackSize];
                boolean shouldJump = false;
                // Version 5 uses isTruthy. Later versions jump when the condition's numeric value
                // is non-zero and it is not the undefined value.
                if (version == 5) {
                    shouldJump = cond.isTruthy();
                } else {
                    shouldJump = cond.toFloat() != 0 && cond != ExpressionOps.NIL;
                }
                if (shouldJump) {
                    // The offset is read only when jumping. Falling through needs no read, because
                    // pos already points past the record.
                    int offset = readS16();
                    pos = pos + offset;
                }
                break;
            }

            case 0x9F: { // GotoFrame2
                ScriptObject frameObj = stack[--stackSize];
                int flags = readU8();
                // When bit 2 of the flags is set and the value is of kind 3, a 16-bit bias from
                // the record is added to that value object in place. For example, frame 3 with
                // bias 10 becomes 13.
                if ((flags & 2) != 0 && frameObj.kind == 3) {
                    NumberValue nv = (NumberValue) frameObj;
                    int bias = readU16();
                    nv.value = nv.value + bias;
                }
                ArrayValue args = new ArrayValue();
                args.append2(frameObj);
                // Bit 1 of the flags selects gotoAndPlay; otherwise the call is gotoAndStop.
                if ((flags & 1) != 0) {
                    scopeObj.invokeName("gotoAndPlay", args, false);
                } else {
                    scopeObj.invokeName("gotoAndStop", args, false);
                }
                break;
            }

            default:
                // Opcodes not listed are skipped; their body length still moves pos past them.
                break;
            }
        }

        // Running off the end of the range counts as normal completion, so the flag is cleared for
        // the enclosing Try or With.
        returned = false;
        return ExpressionOps.NIL;
    }
}
