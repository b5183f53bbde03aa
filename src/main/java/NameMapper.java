/*
 * Renames classes, methods and fields by looking up a key in one of three tables, and returns the
 * given name unchanged when there is no entry.
 */
import java.io.Serializable;
import java.util.Hashtable;

public class NameMapper implements Serializable
{
	Hashtable globalNames=new Hashtable();
	Hashtable methodNames=new Hashtable();
	Hashtable fieldNames=new Hashtable();

	NameMapper()
	{
	}

	String getClassName(String className)
	{
		String newName=(String)(globalNames.get(className));
		if (newName==null) return className;
		return newName;
	}

	String getMethodName(String className,String methodName,String[] extraData)
	{
		String newName=
			(String)(methodNames.get(methodKey(className,methodName,extraData)));
		if (newName==null) return methodName;
		return newName;
	}

	String getFieldName(String className,String fieldName)
	{
		String newName=(String)(fieldNames.get(fieldKey(className,fieldName)));
		if (newName==null) return fieldName;
		return newName;
	}

	/**
	 * Joins the class name, the method name and each extraData entry with dots, so A, m and {I, V}
	 * give A.m.I.V and an empty array gives A.m. A method key can match a field key, but the two
	 * live in separate tables.
	 */
	String methodKey(String className,String methodName,String[] extraData)
	{
		String key=new StringBuffer().append(className).append(".").append(methodName).toString();
		for (int i=0;i<extraData.length;i++) {
			key=new StringBuffer().append(key).append(".").append(extraData[i]).toString();
		}
		return key;
	}

	String fieldKey(String className,String fieldName)
	{
		return new StringBuffer().append(className).append(".").append(fieldName).toString();
	}

}
