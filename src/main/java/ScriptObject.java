/*
 * Implements a scripting object model: reads try a native hook, then the own PropertyTable, then
 * the prototype chain, while name lookups, scoped writes and calls also climb parentScope.
 * importJavaClass instantiates a class by reflection. bindJavaMethods then publishes the class's
 * public methods as JavaBridgeFunction values, its _g_ and _s_ methods as accessor holders, and
 * its own constructors as a constructor function. Accessor holders are plain objects whose getter
 * or setter is used by resolveValue and assignProperty. Write and read stamps record the frame
 * counter so callers can ask whether an object changed.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Script object with an own property table, a prototype chain (prototype, ended by NULL) and a
 * scope chain (parentScope). kind 4 marks StringValue keys, kind 6 marks JavaBridgeFunction
 * values, and kind 7 stops scope walks for writes and deletes. Most entry points initialize the
 * object lazily on first use.
 */
public class ScriptObject extends ExpressionOps
{
  int kind;
  /**
   * Copied from the importing object onto each imported class prototype.
   */
  ResourceCache context;
  /**
   * Set by ensureInit; entry points check it so that properties exists and the prototype is linked
   * before first access.
   */
  boolean initialized;
  PropertyTable properties;
  /**
   * Set by putProperty whenever the "__proto__" key is written; walks along it end at NULL.
   */
  ScriptObject prototype = null;

  ScriptObject parentScope = null;
  /**
   * Frame number of the last write attempt through putProperty; isModified compares it with
   * readStamp.
   */
  private int writeStamp;
  int readStamp;
  /**
   * Set only on the accessor holders made by defineGetterSetter.
   */
  JavaBridgeFunction getter;
  JavaBridgeFunction setter;
  /**
   * Class names whose import failed, shared by every instance, so a repeated import of the same
   * name returns NIL without reflection.
   */
  private static Vector failedLookups = new Vector();

  static final StringValue PROTO_KEY = new StringValue("__proto__");

  /**
   * Returned by the base getClassPrototype. ensureInit falls back to the superclass when this is
   * null or the object itself, which keeps a root from becoming its own prototype.
   */
  static ScriptObject defaultRoot;

  public static int nextId = 0;

  ScriptObject getClassPrototype()
  {
    return defaultRoot;
  }

  void onLoad(JavaBridgeFunction constructor)
  {
  }

  public ScriptObject()
  {
    this.kind = 5;
  }

  /**
   * initialized is set before setPrototype because setPrototype goes through assignProperty and
   * getProperty, which would otherwise call ensureInit again and recurse. The prototype field is
   * still null at that point, so getProperty ends at the own table, and putProperty then stores
   * the root under "__proto__", which also sets the prototype field.
   */
  void ensureInit() {
    this.initialized = true;
    this.properties = new PropertyTable();

    ScriptObject root = getClassPrototype();
    if ((root == null) || (root == this)) {
      root = findSuperRoot();
    }
    setPrototype(root);
  }

  /**
   * Creates a superclass instance by reflection, which needs a public no-argument constructor, and
   * uses that instance's class prototype.
   */
  ScriptObject findSuperRoot() {
    Class superclass = getClass().getSuperclass();
    ExpressionOps instance = null;
    try {
      instance = (ExpressionOps)superclass.newInstance();
    }
    catch (Exception ignored) {
    }
    return instance.getClassPrototype();
  }

  void setPrototype(ScriptObject proto) {
    assignProperty(PROTO_KEY, proto);
  }

  /**
   * Only methods declared by this class are seen, not inherited ones. Script names come from
   * ClassNameResolver.getMethodName, using the Java name and the parameter type names. Methods
   * that share a script name are grouped as the overloads of one JavaBridgeFunction.
   */
  ScriptObject bindJavaMethods(String className, ScriptObject owner)
  {
    Class javaClass = getClass();
    Method[] declaredMethods = javaClass.getDeclaredMethods();
    Hashtable instanceMethods = new Hashtable();
    Hashtable staticMethods = new Hashtable();
    Hashtable accessors = new Hashtable();

    // sort the public methods into accessors (_g_/_s_), static methods and instance methods
    for (int i = 0; i < declaredMethods.length; i++) {
      Method method = declaredMethods[i];
      if (Modifier.isPublic(method.getModifiers())) {
        String javaName = method.getName();
        Class[] paramTypes = method.getParameterTypes();
        String[] paramTypeNames = new String[paramTypes.length];

        for (int j = 0; j < paramTypes.length; j++) {
          paramTypeNames[j] = paramTypes[j].getName();
        }
        String scriptName = blaze3d.ClassNameResolver.getMethodName(javaClass.getName(), javaName, paramTypeNames);

        // The accessor prefixes are tested before the static check, so a static _g_ or _s_ method
        // still becomes an accessor on this object. Example: "_g_width" is grouped under "width".
        if ((scriptName.startsWith("_g_")) || (scriptName.startsWith("_s_")))
        {
          String propertyName = scriptName.substring(3, scriptName.length());

          if (!accessors.containsKey(propertyName)) {
            Vector overloads = new Vector();
            overloads.addElement(method);
            accessors.put(propertyName, overloads);
          }
          else
          {
            ((Vector)accessors.get(propertyName)).addElement(method);
          }
        }
        else if (Modifier.isStatic(method.getModifiers())) {
          if (!staticMethods.containsKey(scriptName)) {
            Vector overloads = new Vector();
            overloads.addElement(method);
            staticMethods.put(scriptName, overloads);
          }
          else {
            ((Vector)staticMethods.get(scriptName)).addElement(method);
          }
        }
        else {
          if (!instanceMethods.containsKey(scriptName)) {
            Vector overloads = new Vector();
            overloads.addElement(method);
            instanceMethods.put(scriptName, overloads);
          }
          else {
            ((Vector)instanceMethods.get(scriptName)).addElement(method);
          }
        }
      }
    }

    Enumeration instanceNames = instanceMethods.keys();
    while (instanceNames.hasMoreElements()) {
      String name = (String)instanceNames.nextElement();

      Vector overloads = (Vector)instanceMethods.get(name);
      Method[] methods = new Method[overloads.size()];
      for (int i = 0; i < methods.length; i++) {
        methods[i] = ((Method)overloads.elementAt(i));
      }
      JavaBridgeFunction function = new JavaBridgeFunction(javaClass, methods);

      // Instance methods become properties of this object, which is the prototype handed out to
      // constructed objects.
      assignProperty(new StringValue(name), function);
    }

    Enumeration accessorNames = accessors.keys();
    while (accessorNames.hasMoreElements()) {
      String name = (String)accessorNames.nextElement();

      Vector accessorMethods = (Vector)accessors.get(name);
      JavaBridgeFunction getterFunction = null;
      JavaBridgeFunction setterFunction = null;
      // Each accessor method gets its own single-method function; if two getters or two setters
      // map to one name, the later one in the list replaces the earlier.
      for (int i = 0; i < accessorMethods.size(); i++) {
        Method method = (Method)accessorMethods.elementAt(i);

        Class[] paramTypes = method.getParameterTypes();
        String[] paramTypeNames = new String[paramTypes.length];
        for (int j = 0; j < paramTypes.length; j++) {
          paramTypeNames[j] = paramTypes[j].getName();
        }
        String scriptName = blaze3d.ClassNameResolver.getMethodName(javaClass.getName(), method.getName(), paramTypeNames);

        Method[] single = new Method[1];
        single[0] = method;
        if (scriptName.startsWith("_g_")) {
          getterFunction = new JavaBridgeFunction(javaClass, single);
        }
        else {
          setterFunction = new JavaBridgeFunction(javaClass, single);
        }
      }
      defineGetterSetter(name, getterFunction, setterFunction);
    }

    Constructor[] allConstructors = javaClass.getConstructors();
    Vector ownConstructors = new Vector();
    for (int k = 0; k < allConstructors.length; k++) {
      Constructor constructor = allConstructors[k];
      // getConstructors already returns only public constructors, and the class check drops any
      // not declared by this exact class.
      if (Modifier.isPublic(constructor.getModifiers()) && constructor.getDeclaringClass() == javaClass) {
        ownConstructors.addElement(constructor);
      }
    }

    // without own public constructors the object itself is published under the name
    if (ownConstructors.isEmpty()) {
      // owner may be null on this path, and then nothing is published.
      if (owner != null) {
        owner.assignProperty(new StringValue(className), this);
      }
      return this;
    }

    Constructor[] constructors = new Constructor[ownConstructors.size()];
    for (int m = 0; m < constructors.length; m++) {
      constructors[m] = ((Constructor)ownConstructors.elementAt(m));
    }
    JavaBridgeFunction constructorFunction = new JavaBridgeFunction(javaClass, constructors);
    // On this path owner is dereferenced, so it must be non-null when the class has its own
    // constructors.
    owner.assignProperty(new StringValue(className), constructorFunction);
    // This object is registered with the constructor function through linkPrototype.
    constructorFunction.linkPrototype(this);

    // static methods become properties of the constructor function
    Enumeration staticNames = staticMethods.keys();
    while (staticNames.hasMoreElements()) {
      String name = (String)staticNames.nextElement();

      Vector overloads = (Vector)staticMethods.get(name);
      Method[] methods = new Method[overloads.size()];
      for (int n = 0; n < methods.length; n++) {
        methods[n] = ((Method)overloads.elementAt(n));
      }
      constructorFunction.assignProperty(new StringValue(name), new JavaBridgeFunction(javaClass, methods));
    }
    // onLoad is a subclass hook that runs after the constructor function has received its static
    // methods.
    onLoad(constructorFunction);
    return constructorFunction;
  }

  /**
   * Hooks for subclasses: validateWrite can veto a store, lookupNative can supply a value ahead of
   * the property table, and canWrite can make a key read-only. The defaults allow everything and
   * supply nothing.
   */
  boolean validateWrite(String name, ScriptObject value) {
    return true;
  }
  ScriptObject lookupNative(String name) { return null; } 
  boolean canWrite(StringValue key) {
    return true;
  }

  boolean hasProperty(StringValue key, boolean ignoreCase)
  {
    if (!this.initialized) {
      ensureInit();
    }
    // A native value counts as present even when the table has no entry for it.
    if (lookupNative(key.value) != null || this.properties.get(key, ignoreCase) != null) {
      return true;
    }
    if (this.prototype == NULL) {
      return false;
    }
    return this.prototype.hasProperty(key, ignoreCase);
  }

  ScriptObject getProperty(StringValue key, boolean ignoreCase)
  {
    if (!this.initialized) {
      ensureInit();
    }

    ScriptObject value = lookupNative(key.value);
    if (value != null) {
      return value;
    }

    value = this.properties.get(key, ignoreCase);

    if (value != null) {
      return value;
    }

    // Stops at both NULL and null, so a prototype field that is not yet set is never dereferenced;
    // a key found nowhere yields NIL.
    if ((this.prototype != NULL) && (this.prototype != null)) {
      return this.prototype.getProperty(key, ignoreCase);
    }
    return NIL;
  }

  boolean putProperty(StringValue key, ScriptObject value)
  {
    // An empty key is rejected with false before any initialization.
    if (key.value.equals("")) {
      return false;
    }
    if (!this.initialized) {
      ensureInit();
    }
    // A key that canWrite refuses reports success without storing anything.
    if (!canWrite(key)) {
      return true;
    }
    // The prototype field and the write stamp change before validateWrite runs, so both are
    // updated even when validateWrite rejects the store.
    if (key.value.equals("__proto__")) {
      this.prototype = value;
    }
    markWrite();

    if (!validateWrite(key.value, value)) {
      return false;
    }

    this.properties.put(key, value);
    return true;
  }

  /**
   * Only the own table is touched, so inherited keys stay visible; the result is true whether or
   * not the key existed.
   */
  boolean deleteProperty(StringValue key, boolean ignoreCase)
  {
    if (!this.initialized) {
      ensureInit();
    }
    if (this.properties.get(key, ignoreCase) == null) {
      return true;
    }
    this.properties.remove(key);
    return true;
  }

  ScriptObject deleteKeyInScope(StringValue key, boolean ignoreCase)
  {
    if (!this.initialized) {
      ensureInit();
    }

    // Climbs parentScope until a scope owns the key, a kind 7 scope is reached, or the parent is
    // NULL; the delete happens in that scope.
    if ((this.properties.get(key, ignoreCase) == null) && (this.kind != 7) && (this.parentScope != NULL))
    {
      return this.parentScope.deleteKeyInScope(key, ignoreCase);
    }
    if (deleteProperty(key, ignoreCase)) {
      return TRUE;
    }
    return FALSE;
  }

  /**
   * Only simple names without "/" or "." are tried. Any Throwable, such as a missing class or a
   * failed cast, adds the name to failedLookups. Successes are not cached, so importing the same
   * name again runs the binding again.
   */
  ScriptObject importJavaClass(String className)
  {
    if (failedLookups.indexOf(className) == -1)
    {
      if ((className.indexOf("/") == -1) && (className.indexOf(".") == -1))
      {
        try {
          ScriptObject instance = (ScriptObject)Class.forName(blaze3d.ClassNameResolver.getClassName(className)).newInstance();

          instance = instance.getClassPrototype();
          instance.context = this.context;

          return instance.bindJavaMethods(className, this);
        }
        catch (Throwable ignored)
        {
        }
      }

      failedLookups.addElement(className);
    }

    return NIL;
  }

  void putPropertyChecked(ScriptObject name, ScriptObject value, boolean ignoreCase)
  {
    putInScope(new StringValue(name.toString()), value, ignoreCase);
  }

  boolean putInScope(StringValue key, ScriptObject value, boolean ignoreCase)
  {
    if (!this.initialized) {
      ensureInit();
    }
    // A key not in the own table is handed up parentScope until a kind 7 scope, which stores it,
    // so a new name lands in the nearest kind 7 scope. Ownership here checks only the own table,
    // not the prototype chain.
    if ((this.properties.get(key, ignoreCase) == null) && (this.kind != 7))
    {
      return this.parentScope.putInScope(key, value, ignoreCase);
    }

    return putProperty(key, value);
  }

  void putByName(String name, ScriptObject value) {
    assignProperty(new StringValue(name), value);
  }

  void assignProperty(ScriptObject name, ScriptObject value)
  {
    if ((name == NULL) || (name == NIL)) {
      return;
    }
    StringValue key;
    if (name.kind == 4) {
      key = (StringValue)name;
    }
    else key = new StringValue(name.toString());

    // getProperty searches the prototype chain, so an inherited accessor's setter also intercepts
    // the write and is called with this object and a one-element argument array. Otherwise the
    // value goes into the own table, shadowing any inherited value.
    ScriptObject current = getProperty(key, false);

    if ((current != null) && (current.setter != null))
    {
      ArrayValue args = new ArrayValue();
      args.append2(value);
      current.setter.callFunction(this, args, null, false);
    }
    else {
      putProperty(key, value);
    }
  }

  ScriptObject deleteValueInScope(ScriptObject name, boolean ignoreCase) {
    return deleteKeyInScope(new StringValue(name.toString()), ignoreCase);
  }

  ScriptObject deleteName(String name)
  {
    return deleteNameChecked(name, false);
  }

  ScriptObject deleteNameChecked(String name, boolean ignoreCase) {
    return deleteKey(new StringValue(name), ignoreCase);
  }

  ScriptObject deleteValue(ScriptObject name, boolean ignoreCase) {
    // NULL and NIL give FALSE without touching any property.
    if ((name == NULL) || (name == NIL)) {
      return FALSE;
    }
    return deleteKey(new StringValue(name.toString()), ignoreCase);
  }

  ScriptObject deleteKey(StringValue key, boolean ignoreCase) {
    // Deletes the own property, and the result is always TRUE.
    if (deleteProperty(key, ignoreCase)) {
      return TRUE;
    }
    return FALSE;
  }

  ScriptObject getByName(String name, boolean ignoreCase) {
    return findProperty(new StringValue(name), ignoreCase);
  }

  ScriptObject findValue(ScriptObject name, boolean ignoreCase) {
    return findProperty(new StringValue(name.toString()), ignoreCase);
  }

  /**
   * Searches this object and its prototypes first, with getters applied, and then the scope chain.
   * Only when that yields NIL and the key contains a dot is the key split into a path.
   */
  ScriptObject findProperty(StringValue key, boolean ignoreCase)
  {
    if (hasProperty(key, ignoreCase)) {
      return resolveValue(key, ignoreCase);
    }
    if (this.parentScope == null) {
      return NIL;
    }
    ScriptObject value = this.parentScope.findProperty(key, ignoreCase);

    if ((value == NIL) && (key.value.indexOf(".") != -1))
    {
      return findDottedPath(key, ignoreCase);
    }
    return value;
  }

  /**
   * The first segment goes through the full scope search, and each later segment only through the
   * previous value's own properties and prototypes. StringTokenizer skips empty segments, so
   * "a..b" reads as "a.b". Example: "a.b.c" finds a in scope, then b on a, then c on that value.
   */
  private ScriptObject findDottedPath(StringValue key, boolean ignoreCase)
  {
    StringTokenizer tokens = new StringTokenizer(key.value, ".");
    boolean first = true;

    ScriptObject value = NIL;
    while (tokens.hasMoreTokens()) {
      String part = tokens.nextToken();

      if (first) {
        value = getByName(part, ignoreCase);
        first = false;
      }
      else {
        value = value.resolveByName(part, ignoreCase);
      }
    }
    return value;
  }

  ScriptObject findByName(String name) {
    return resolveByName(name, false);
  }

  ScriptObject resolveByName(String name, boolean ignoreCase) {
    return resolveValue(new StringValue(name), ignoreCase);
  }

  /**
   * A value held in an accessor holder is replaced by its getter's result, called with this object
   * and no arguments.
   */
  ScriptObject resolveValue(ScriptObject name, boolean ignoreCase) {
    StringValue key;
    if (name.kind == 4) {
      key = (StringValue)name;
    }
    else {
      key = new StringValue(name.toString());
    }
    ScriptObject value = getProperty(key, ignoreCase);

    if (value.getter == null) {
      return value;
    }
    return value.getter.callFunction(this, null, null, ignoreCase);
  }

  ScriptObject constructValue(ScriptObject name, ArrayValue args, boolean ignoreCase) {
    return constructKey(new StringValue(name.toString()), args, ignoreCase);
  }

  /**
   * Anything found that is not a bridge function yields NIL instead of a constructed object.
   */
  ScriptObject constructKey(StringValue key, ArrayValue args, boolean ignoreCase)
  {
    ScriptObject value = findProperty(key, ignoreCase);
    if (value.kind == 6) {
      return ((JavaBridgeFunction)value).construct(args, ignoreCase);
    }

    return NIL;
  }

  ScriptObject invokeName(String name, ArrayValue args, boolean ignoreCase)
  {
    return invokeOn(new StringValue(name), args, ignoreCase);
  }

  /**
   * Finds the nearest scope whose own properties or prototypes hold the key and calls the function
   * there, so that scope becomes the receiver.
   */
  ScriptObject invokeOn(ScriptObject name, ArrayValue args, boolean ignoreCase) {
    StringValue key;
    if (name.kind == 4) {
      key = (StringValue)name;
    }
    else {
      key = new StringValue(name.toString());
    }
    if (hasProperty(key, ignoreCase)) {
      return invokeFunction(key, args, ignoreCase);
    }
    if (this.parentScope == null) {
      return NIL;
    }
    return this.parentScope.invokeOn(key, args, ignoreCase);
  }

  ScriptObject invokeNameDefault(String name, ArrayValue args) {
    return invokeNameChecked(name, args, false);
  }

  ScriptObject invokeNameChecked(String name, ArrayValue args, boolean ignoreCase) {
    return invokeFunction(new StringValue(name), args, ignoreCase);
  }

  ScriptObject invokeFunction(ScriptObject name, ArrayValue args, boolean ignoreCase) {
    StringValue key;
    if (name.kind == 4) {
      key = (StringValue)name;
    }
    else {
      key = new StringValue(name.toString());
    }
    // Getters are applied before the kind check, so a getter can return the function to call.
    ScriptObject value = resolveValue(key, ignoreCase);
    if (value.kind != 6) {
      return NIL;
    }
    ScriptObject newObject = null;
    JavaBridgeFunction function = (JavaBridgeFunction)value;
    // When flag bit 0x20 is clear, a new object is built from the "constructor" of the
    // prototype-chain object that holds the key, and it is passed to callFunction along with this.
    if ((function.flags & 0x20) == 0) {
      newObject = ((JavaBridgeFunction)findOwner(key, ignoreCase).findByName("constructor")).createObject();
    }

    return function.callFunction(this, args, newObject, ignoreCase);
  }

  /**
   * Returns the object in the prototype chain (this or an ancestor) that supplies the key natively
   * or in its table, or NIL. It does not call ensureInit, so properties must already exist; in
   * invokeFunction the earlier resolveValue has already initialized every object up to the owner.
   */
  ScriptObject findOwner(StringValue key, boolean ignoreCase)
  {
    if (lookupNative(key.value) != null) {
      return this;
    }

    if (this.properties.get(key, ignoreCase) != null) {
      return this;
    }
    if (this.prototype == NULL) {
      return NIL;
    }
    return this.prototype.findOwner(key, ignoreCase);
  }

  ScriptObject callMethod(ScriptObject function, ArrayValue args, ScriptObject thisValue, boolean ignoreCase)
  {
    if (function.kind != 6) {
      return NIL;
    }
    return ((JavaBridgeFunction)function).callFunction(this, args, thisValue, ignoreCase);
  }

  /**
   * Walks the prototype chain and compares each prototype's "constructor" property with the
   * argument by identity; an argument that is not a function gives FALSE.
   */
  BooleanValue findInChain(ScriptObject constructor)
  {
    if (constructor.kind != 6) {
      return FALSE;
    }
    if (!this.initialized) {
      ensureInit();
    }
    if (this.prototype == NULL) {
      return FALSE;
    }
    if (this.prototype.resolveByName("constructor", false) == constructor) {
      return TRUE;
    }
    return this.prototype.findInChain(constructor);
  }

  /**
   * The iteration state lives in the property table; null means the object was never initialized
   * or no keys remain.
   */
  StringValue nextKey() {
    if (this.properties == null) {
      return null;
    }
    String key = this.properties.nextKey();

    if (key == null) {
      return null;
    }
    return new StringValue(key);
  }

  int currentTick() {
    return blaze3d.frameCount;
  }
  void markWrite() {
    this.writeStamp = currentTick();
  }
  /**
   * True when a write happened in a later frame than the last markRead. Example: a write in frame
   * 10 after a markRead in frame 9 gives true; a markRead in frame 10 makes it false, and a
   * further write in that same frame stays unseen.
   */
  boolean isModified() {
    return this.writeStamp > this.readStamp;
  }
  void markRead() {
    this.readStamp = currentTick();
  }
  String getTypeName() {
    return "object";
  }
  /**
   * Hint 3 asks for a number, which for a plain object is NaN from toFloat; any other hint gives
   * the string from toString.
   */
  ScriptObject toTypedValue(int hint) {
    if (hint == 3) {
      return new NumberValue(toFloat());
    }
    return new StringValue(toString());
  }

  public String toString() {
    return "object";
  }
  float toFloat() {
    return Float.NaN;
  }

  boolean isTruthy() {
    return true;
  }

  /**
   * The holder, not the functions, is stored as the property value, and either function may be
   * null; putByName routes the store through assignProperty.
   */
  public boolean defineGetterSetter(String name, JavaBridgeFunction getterFunction, JavaBridgeFunction setterFunction)
  {
    ScriptObject holder = new ScriptObject();
    holder.getter = getterFunction;
    holder.setter = setterFunction;
    putByName(name, holder);
    return true;
  }
}
