import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Script object with an own property table, a prototype chain (prototype, ended by ZERO) and a
 * scope chain (parentScope). kind 4 marks StringValue keys, kind 6 marks JavaBridgeFunction
 * values, and kind 7 stops scope walks for writes and deletes. Most entry points initialize the
 * object lazily on first use.
 */
public class ScriptObject extends ExpressionOps
{
  int kind;
  ResourceCache context;
  boolean initialized;
  PropertyTable properties;
  ScriptObject prototype = null;

  ScriptObject parentScope = null;
  private int writeStamp;
  int readStamp;
  JavaBridgeFunction getter;
  JavaBridgeFunction setter;
  private static Vector failedLookups = new Vector();

  static final StringValue PROTO_KEY = new StringValue("__proto__");

  static ScriptObject defaultRoot;

  public static int nextId = 0;

  ScriptObject getNil()
  {
    return defaultRoot;
  }

  void onLoad(JavaBridgeFunction paramJavaBridgeFunction)
  {
  }

  public ScriptObject()
  {
    this.kind = 5;
  }

  void ensureInit() {
    // Must be set before setPrototype. setPrototype goes through assignProperty and getProperty,
    // which would call ensureInit again and recurse without end.
    this.initialized = true;
    this.properties = new PropertyTable();

    ScriptObject localScriptObject = getNil();
    // The default root cannot be its own prototype, so the root, or a missing root, takes its
    // prototype from a fresh superclass instance.
    if ((localScriptObject == null) || (localScriptObject == this)) {
      localScriptObject = findSuperRoot();
    }
    setPrototype(localScriptObject);
  }

  ScriptObject findSuperRoot() {
    Class localClass = getClass().getSuperclass();
    ExpressionOps localExpressionOps = null;
    try {
      localExpressionOps = (ExpressionOps)localClass.newInstance();
    }
    catch (Exception localException) {
    }
    return localExpressionOps.getNil();
  }

  void setPrototype(ScriptObject paramScriptObject) {
    // putProperty also copies this value into the prototype field because the key is __proto__.
    assignProperty((ScriptObject)PROTO_KEY, paramScriptObject);
  }

  /**
   * Publishes the public methods declared by this class itself (not inherited ones) as script
   * properties. Overloads that resolve to the same name share one JavaBridgeFunction. Returns the
   * constructor function, or this object when the class has no public constructors.
   */
  ScriptObject bindJavaMethods(String paramString, ScriptObject paramScriptObject)
  {
    Class localClass = getClass();
    Method[] arrayOfMethod1 = localClass.getDeclaredMethods();
    Hashtable localHashtable = new Hashtable();
    Hashtable localHashtable1 = new Hashtable();
    Hashtable localHashtable2 = new Hashtable();

    // sort the public methods into accessors (_g_/_s_), static methods and instance methods
    for (int i = 0; i < arrayOfMethod1.length; i++) {
      Method localMethod1 = arrayOfMethod1[i];
      if (Modifier.isPublic(localMethod1.getModifiers())) {
        String str1 = localMethod1.getName();
        Class[] arrayOfClass1 = localMethod1.getParameterTypes();
        String[] arrayOfString1 = new String[arrayOfClass1.length];

        for (int j = 0; j < arrayOfClass1.length; j++) {
          arrayOfString1[j] = arrayOfClass1[j].getName();
        }
        String str2 = blaze3d.ClassNameResolver.getMethodName(localClass.getName(), str1, arrayOfString1);

        // Accessors are grouped under the name without its 3-character prefix, so a _g_ and an _s_
        // method with the same rest form one getter/setter pair.
        if ((str2.startsWith("_g_")) || (str2.startsWith("_s_")))
        {
          String str7 = str2.substring(3, str2.length());

          if (!localHashtable2.containsKey(str7)) {
            Vector localVector2 = new Vector();
            localVector2.addElement(localMethod1);
            localHashtable2.put(str7, localVector2);
          }
          else
          {
            ((Vector)localHashtable2.get(str7)).addElement(localMethod1);
          }
        }
        else if (Modifier.isStatic(localMethod1.getModifiers())) {
          if (!localHashtable1.containsKey(str2)) {
            Vector localVector1 = new Vector();
            localVector1.addElement(localMethod1);
            localHashtable1.put(str2, localVector1);
          }
          else {
            ((Vector)localHashtable1.get(str2)).addElement(localMethod1);
          }
        }
        else {
          if (!localHashtable.containsKey(str2)) {
            Vector localVector3 = new Vector();
            localVector3.addElement(localMethod1);
            localHashtable.put(str2, localVector3);
          }
          else {
            ((Vector)localHashtable.get(str2)).addElement(localMethod1);
          }
        }
      }
    }

    Enumeration localEnumeration1 = localHashtable.keys();
    while (localEnumeration1.hasMoreElements()) {
      String str4 = (String)localEnumeration1.nextElement();

      Vector localVector3 = (Vector)localHashtable.get(str4);
      Method[] arrayOfMethod4 = new Method[localVector3.size()];
      for (int i16 = 0; i16 < arrayOfMethod4.length; i16++) {
        arrayOfMethod4[i16] = ((Method)localVector3.elementAt(i16));
      }
      JavaBridgeFunction localJavaBridgeFunction = new JavaBridgeFunction(localClass, arrayOfMethod4);

      assignProperty((ScriptObject)new StringValue(str4), localJavaBridgeFunction);
    }

    Enumeration localEnumeration2 = localHashtable2.keys();
    while (localEnumeration2.hasMoreElements()) {
      String str5 = (String)localEnumeration2.nextElement();

      Vector localVector4 = (Vector)localHashtable2.get(str5);
      JavaBridgeFunction localJavaBridgeFunction1 = null;
      JavaBridgeFunction localJavaBridgeFunction2 = null;
      for (int i17 = 0; i17 < localVector4.size(); i17++) {
        Method localMethod2 = (Method)localVector4.elementAt(i17);

        Class[] arrayOfClass = localMethod2.getParameterTypes();
        String[] arrayOfString = new String[arrayOfClass.length];
        for (int i18 = 0; i18 < arrayOfClass.length; i18++) {
          arrayOfString[i18] = arrayOfClass[i18].getName();
        }
        String str6 = blaze3d.ClassNameResolver.getMethodName(localClass.getName(), localMethod2.getName(), arrayOfString);

        Method[] arrayOfMethod5 = new Method[1];
        arrayOfMethod5[0] = localMethod2;
        // Each accessor name keeps one getter and one setter. If several methods map to the same
        // side, the last one in this list wins.
        if (str6.startsWith("_g_")) {
          localJavaBridgeFunction1 = new JavaBridgeFunction(localClass, arrayOfMethod5);
        }
        else {
          localJavaBridgeFunction2 = new JavaBridgeFunction(localClass, arrayOfMethod5);
        }
      }
      defineGetterSetter(str5, localJavaBridgeFunction1, localJavaBridgeFunction2);
    }

    Constructor[] arrayOfConstructor1 = localClass.getConstructors();
    Vector localVector5 = new Vector();
    for (int k = 0; k < arrayOfConstructor1.length; k++) {
      Constructor localConstructor = arrayOfConstructor1[k];
      if (Modifier.isPublic(localConstructor.getModifiers()) && localConstructor.getDeclaringClass() == localClass) {
        localVector5.addElement(localConstructor);
      }
    }

    // without own public constructors the object itself is published under the name
    if (localVector5.isEmpty()) {
      if (paramScriptObject != null) {
        paramScriptObject.assignProperty((ScriptObject)new StringValue(paramString), this);
      }
      return this;
    }

    Constructor[] arrayOfConstructor2 = new Constructor[localVector5.size()];
    for (int m = 0; m < arrayOfConstructor2.length; m++) {
      arrayOfConstructor2[m] = ((Constructor)localVector5.elementAt(m));
    }
    JavaBridgeFunction localJavaBridgeFunction3 = new JavaBridgeFunction(localClass, arrayOfConstructor2);
    paramScriptObject.assignProperty((ScriptObject)new StringValue(paramString), localJavaBridgeFunction3);
    // This object is registered with the constructor function through linkPrototype.
    localJavaBridgeFunction3.linkPrototype(this);

    // static methods become properties of the constructor function
    Enumeration localEnumeration3 = localHashtable1.keys();
    while (localEnumeration3.hasMoreElements()) {
      String str3 = (String)localEnumeration3.nextElement();

      Vector localVector6 = (Vector)localHashtable1.get(str3);
      Method[] arrayOfMethod6 = new Method[localVector6.size()];
      for (int n = 0; n < arrayOfMethod6.length; n++) {
        arrayOfMethod6[n] = ((Method)localVector6.elementAt(n));
      }
      localJavaBridgeFunction3.assignProperty((ScriptObject)new StringValue(str3), new JavaBridgeFunction(localClass, arrayOfMethod6));
    }
    // Runs after the statics are attached, so the hook sees the complete constructor function.
    onLoad(localJavaBridgeFunction3);
    return localJavaBridgeFunction3;
  }

  boolean validateWrite(String paramString, ScriptObject paramScriptObject) {
    return true;
  }
  ScriptObject lookupNative(String paramString) { return null; } 
  boolean canWrite(StringValue paramStringValue) {
    return true;
  }

  boolean hasProperty(StringValue paramStringValue, boolean paramBoolean)
  {
    if (!this.initialized) {
      ensureInit();
    }
    if (lookupNative(paramStringValue.value) != null || this.properties.get(paramStringValue, paramBoolean) != null) {
      return true;
    }
    if (this.prototype == ZERO) {
      return false;
    }
    return this.prototype.hasProperty(paramStringValue, paramBoolean);
  }

  ScriptObject getProperty(StringValue paramStringValue, boolean paramBoolean)
  {
    if (!this.initialized) {
      ensureInit();
    }

    ScriptObject localScriptObject = lookupNative(paramStringValue.value);
    if (localScriptObject != null) {
      return localScriptObject;
    }

    localScriptObject = this.properties.get(paramStringValue, paramBoolean);

    if (localScriptObject != null) {
      return localScriptObject;
    }

    if ((this.prototype != ZERO) && (this.prototype != null)) {
      return this.prototype.getProperty(paramStringValue, paramBoolean);
    }
    return NIL;
  }

  boolean putProperty(StringValue paramStringValue, ScriptObject paramScriptObject)
  {
    // An empty key is never stored.
    if (paramStringValue.value.equals("")) {
      return false;
    }
    if (!this.initialized) {
      ensureInit();
    }
    if (!canWrite(paramStringValue)) {
      // When canWrite refuses, the write is dropped but still reported as success.
      return true;
    }
    if (paramStringValue.value.equals("__proto__")) {
      this.prototype = paramScriptObject;
    }
    markWrite();

    // This runs after the prototype field and the write stamp have been updated, so a write
    // rejected here still leaves both changed.
    if (!validateWrite(paramStringValue.value, paramScriptObject)) {
      return false;
    }

    this.properties.put(paramStringValue, paramScriptObject);
    return true;
  }

  boolean deleteProperty(StringValue paramStringValue, boolean paramBoolean)
  {
    if (!this.initialized) {
      ensureInit();
    }
    if (this.properties.get(paramStringValue, paramBoolean) == null) {
      return true;
    }
    this.properties.remove(paramStringValue);
    return true;
  }

  ScriptObject resolveKey(StringValue paramStringValue, boolean paramBoolean)
  {
    if (!this.initialized) {
      ensureInit();
    }

    if ((this.properties.get(paramStringValue, paramBoolean) == null) && (this.kind != 7) && (this.parentScope != ZERO))
    {
      return this.parentScope.resolveKey(paramStringValue, paramBoolean);
    }
    if (deleteProperty(paramStringValue, paramBoolean)) {
      return TRUE;
    }
    return FALSE;
  }

  ScriptObject importJavaClass(String paramString)
  {
    if (failedLookups.indexOf(paramString) == -1)
    {
      if ((paramString.indexOf("/") == -1) && (paramString.indexOf(".") == -1))
      {
        try {
          ScriptObject localScriptObject = (ScriptObject)Class.forName(blaze3d.ClassNameResolver.getClassName(paramString)).newInstance();

          localScriptObject = localScriptObject.getNil();
          localScriptObject.context = this.context;

          return localScriptObject.bindJavaMethods(paramString, this);
        }
        catch (Throwable localThrowable)
        {
        }
      }

      failedLookups.addElement(paramString);
    }

    return NIL;
  }

  void putPropertyChecked(ScriptObject paramScriptObject1, ScriptObject paramScriptObject2, boolean paramBoolean)
  {
    StringValue localStringValue = new StringValue(paramScriptObject1.toString());

    putInScope(localStringValue, paramScriptObject2, paramBoolean);
  }

  boolean putInScope(StringValue paramStringValue, ScriptObject paramScriptObject, boolean paramBoolean)
  {
    if (!this.initialized) {
      ensureInit();
    }
    if ((this.properties.get(paramStringValue, paramBoolean) == null) && (this.kind != 7))
    {
      return this.parentScope.putInScope(paramStringValue, paramScriptObject, paramBoolean);
    }

    return putProperty(paramStringValue, paramScriptObject);
  }

  void putByName(String paramString, ScriptObject paramScriptObject) {
    StringValue localStringValue = new StringValue(paramString);
    assignProperty((ScriptObject)localStringValue, paramScriptObject);
  }

  void assignProperty(ScriptObject paramScriptObject1, ScriptObject paramScriptObject2)
  {
    if ((paramScriptObject1 == ZERO) || (paramScriptObject1 == NIL)) {
      return;
    }
    StringValue localStringValue;
    if (paramScriptObject1.kind == 4) {
      localStringValue = (StringValue)paramScriptObject1;
    }
    else localStringValue = new StringValue(paramScriptObject1.toString());

    ScriptObject localScriptObject = getProperty(localStringValue, false);

    if ((localScriptObject != null) && (localScriptObject.setter != null))
    {
      ArrayValue localArrayValue = new ArrayValue();
      localArrayValue.append2(paramScriptObject2);
      localScriptObject.setter.callFunction(this, localArrayValue, null, false);
    }
    else {
      putProperty(localStringValue, paramScriptObject2);
    }
  }

  ScriptObject resolveProperty(ScriptObject paramScriptObject, boolean paramBoolean) {
    StringValue localStringValue = new StringValue(paramScriptObject.toString());

    return resolveKey(localStringValue, paramBoolean);
  }

  ScriptObject lookupName(String paramString)
  {
    return lookupNameChecked(paramString, false);
  }

  ScriptObject lookupNameChecked(String paramString, boolean paramBoolean) {
    StringValue localStringValue = new StringValue(paramString);

    return lookupKey(localStringValue, paramBoolean);
  }

  ScriptObject lookupValue(ScriptObject paramScriptObject, boolean paramBoolean) {
    // ZERO and NIL give FALSE without touching any property.
    if ((paramScriptObject == ZERO) || (paramScriptObject == NIL)) {
      return FALSE;
    }
    return lookupKey(new StringValue(paramScriptObject.toString()), paramBoolean);
  }

  ScriptObject lookupKey(StringValue paramStringValue, boolean paramBoolean) {
    // Lookup here deletes the own property, and the result is always TRUE.
    if (deleteProperty(paramStringValue, paramBoolean)) {
      return TRUE;
    }
    return FALSE;
  }

  ScriptObject getByName(String paramString, boolean paramBoolean) {
    StringValue localStringValue = new StringValue(paramString);

    return findProperty(localStringValue, paramBoolean);
  }

  ScriptObject findValue(ScriptObject paramScriptObject, boolean paramBoolean) {
    return findProperty(new StringValue(paramScriptObject.toString()), paramBoolean);
  }

  ScriptObject findProperty(StringValue paramStringValue, boolean paramBoolean)
  {
    if (hasProperty(paramStringValue, paramBoolean)) {
      return resolveValue(paramStringValue, paramBoolean);
    }
    if (this.parentScope == null) {
      return NIL;
    }
    ScriptObject localScriptObject = this.parentScope.findProperty(paramStringValue, paramBoolean);

    if ((localScriptObject == NIL) && (paramStringValue.value.indexOf(".") != -1))
    {
      return findDottedPath(paramStringValue, paramBoolean);
    }
    return localScriptObject;
  }

  private ScriptObject findDottedPath(StringValue paramStringValue, boolean paramBoolean)
  {
    String str = paramStringValue.value;
    StringTokenizer localStringTokenizer = new StringTokenizer(str, ".");
    boolean bool = true;

    ScriptObject localScriptObject = NIL;
    while (localStringTokenizer.hasMoreTokens()) {
      String str2 = localStringTokenizer.nextToken();

      if (bool) {
        localScriptObject = getByName(str2, paramBoolean);
        bool = false;
      }
      else {
        localScriptObject = localScriptObject.resolveByName(str2, paramBoolean);
      }
    }
    return localScriptObject;
  }

  ScriptObject findByName(String paramString) {
    return resolveByName(paramString, false);
  }

  ScriptObject resolveByName(String paramString, boolean paramBoolean) {
    return resolveValue(new StringValue(paramString), paramBoolean);
  }

  ScriptObject resolveValue(ScriptObject paramScriptObject, boolean paramBoolean) {
    StringValue localStringValue;
    if (paramScriptObject.kind == 4) {
      localStringValue = (StringValue)paramScriptObject;
    }
    else {
      localStringValue = new StringValue(paramScriptObject.toString());
    }
    ScriptObject localScriptObject = getProperty(localStringValue, paramBoolean);

    // A value holding a getter is replaced by the getter's result, called with this object as
    // receiver and no arguments.
    if (localScriptObject.getter == null) {
      return localScriptObject;
    }
    return localScriptObject.getter.callFunction(this, null, null, paramBoolean);
  }

  ScriptObject callMethod(ScriptObject paramScriptObject, ArrayValue paramArrayValue, boolean paramBoolean) {
    return invokeKey(new StringValue(paramScriptObject.toString()), paramArrayValue, paramBoolean);
  }

  ScriptObject invokeKey(StringValue paramStringValue, ArrayValue paramArrayValue, boolean paramBoolean)
  {
    ScriptObject localScriptObject = findProperty(paramStringValue, paramBoolean);
    JavaBridgeFunction localJavaBridgeFunction;
    if (localScriptObject.kind == 6) { localJavaBridgeFunction = (JavaBridgeFunction)localScriptObject;

      return localJavaBridgeFunction.invoke(paramArrayValue, paramBoolean);
    }

    return NIL;
  }

  ScriptObject invokeName(String paramString, ArrayValue paramArrayValue, boolean paramBoolean)
  {
    StringValue localStringValue = new StringValue(paramString);
    return invokeOn(localStringValue, paramArrayValue, paramBoolean);
  }

  ScriptObject invokeOn(ScriptObject paramScriptObject, ArrayValue paramArrayValue, boolean paramBoolean) {
    StringValue localStringValue;
    if (paramScriptObject.kind == 4) {
      localStringValue = (StringValue)paramScriptObject;
    }
    else {
      localStringValue = new StringValue(paramScriptObject.toString());
    }
    // The call is made on the first scope that has the name, so that scope becomes the receiver.
    if (hasProperty(localStringValue, paramBoolean)) {
      return invokeFunction(localStringValue, paramArrayValue, paramBoolean);
    }
    if (this.parentScope == null) {
      return NIL;
    }
    return this.parentScope.invokeOn(localStringValue, paramArrayValue, paramBoolean);
  }

  ScriptObject invokeNameDefault(String paramString, ArrayValue paramArrayValue) {
    return invokeNameChecked(paramString, paramArrayValue, false);
  }

  ScriptObject invokeNameChecked(String paramString, ArrayValue paramArrayValue, boolean paramBoolean) {
    StringValue localStringValue = new StringValue(paramString);

    return invokeFunction(localStringValue, paramArrayValue, paramBoolean);
  }

  ScriptObject invokeFunction(ScriptObject paramScriptObject, ArrayValue paramArrayValue, boolean paramBoolean) {
    StringValue localStringValue;
    if (paramScriptObject.kind == 4) {
      localStringValue = (StringValue)paramScriptObject;
    }
    else {
      localStringValue = new StringValue(paramScriptObject.toString());
    }
    paramScriptObject = resolveValue(localStringValue, paramBoolean);
    if (paramScriptObject.kind != 6) {
      return NIL;
    }
    ScriptObject localScriptObject = null;
    JavaBridgeFunction localJavaBridgeFunction = (JavaBridgeFunction)paramScriptObject;
    // Without flag 0x20, a new object from the owning object's constructor property is passed
    // along with the call. With the flag set, null is passed instead.
    if ((localJavaBridgeFunction.flags & 0x20) == 0) {
      localScriptObject = ((JavaBridgeFunction)findOwner(localStringValue, paramBoolean).findByName("constructor")).createObject();
    }

    return localJavaBridgeFunction.callFunction(this, paramArrayValue, localScriptObject, paramBoolean);
  }

  ScriptObject findOwner(StringValue paramStringValue, boolean paramBoolean)
  {
    if (lookupNative(paramStringValue.value) != null) {
      return this;
    }

    if (this.properties.get(paramStringValue, paramBoolean) != null) {
      return this;
    }
    if (this.prototype == ZERO) {
      return NIL;
    }
    return this.prototype.findOwner(paramStringValue, paramBoolean);
  }

  ScriptObject callMethod(ScriptObject paramScriptObject1, ArrayValue paramArrayValue, ScriptObject paramScriptObject2, boolean paramBoolean)
  {
    if (paramScriptObject1.kind != 6) {
      return NIL;
    }
    return ((JavaBridgeFunction)paramScriptObject1).callFunction(this, paramArrayValue, paramScriptObject2, paramBoolean);
  }

  BooleanValue findInChain(ScriptObject paramScriptObject)
  {
    if (paramScriptObject.kind != 6) {
      return FALSE;
    }
    if (!this.initialized) {
      ensureInit();
    }
    if (this.prototype == ZERO) {
      return FALSE;
    }
    if (this.prototype.resolveByName("constructor", false) == paramScriptObject) {
      return TRUE;
    }
    return this.prototype.findInChain(paramScriptObject);
  }

  StringValue getClassName() {
    if (this.properties == null) {
      return null;
    }
    // Returns null while the property table has not been created yet.
    String str = this.properties.nextKey();

    if (str == null) {
      return null;
    }
    return new StringValue(str);
  }

  int currentTick() {
    return blaze3d.frameCount;
  }
  void markWrite() {
    this.writeStamp = currentTick();
  }
  boolean isModified() {
    // The comparison is strict. A write on the same tick as the last markRead does not count, e.g.
    // both at tick 5 gives false.
    return this.writeStamp > this.readStamp;
  }
  void markRead() {
    this.readStamp = currentTick();
  }
  String getTypeName() {
    return "object";
  }
  ScriptObject toTypedValue(int paramInt) {
    // Type 3 converts to a number. Every other type converts to a string.
    if (paramInt == 3) {
      return new NumberValue(toFloat());
    }
    return new StringValue(toString());
  }

  public String toString() {
    return "object";
  }
  float toFloat() {
    return (0.0F / 0.0F);
  }

  boolean isTruthy() {
    return true;
  }

  /**
   * Stores a fresh holder carrying the getter and setter, either of which may be null. It goes
   * through assignProperty, so if the name already holds a setter, that old setter receives the
   * holder instead of the holder replacing it.
   */
  public boolean defineGetterSetter(String paramString, JavaBridgeFunction paramJavaBridgeFunction1, JavaBridgeFunction paramJavaBridgeFunction2)
  {
    ScriptObject localScriptObject = new ScriptObject();
    localScriptObject.getter = paramJavaBridgeFunction1;
    localScriptObject.setter = paramJavaBridgeFunction2;
    putByName(paramString, localScriptObject);
    return true;
  }
}
