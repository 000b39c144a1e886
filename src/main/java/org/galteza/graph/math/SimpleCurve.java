/*
 * Wraps a public static method that takes one double and returns a double, named as a class name
 * followed by the method after the last dot, so it can serve as a curve. The constructor resolves
 * and checks the method once, and get() invokes it reflectively.
 */
package org.galteza.graph.math;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class SimpleCurve extends FunctionCurve {
	Method method;
	String name;
	public SimpleCurve(String function) throws NoSuchMethodException {
		this.name=function;
		try {
			method=Class.forName(function.substring(0,function.lastIndexOf("."))).getMethod(function.substring(function.lastIndexOf(".")+1),new Class[] {Double.TYPE});
		} catch (ClassNotFoundException e) {
			throw new NoSuchMethodException("Method '"+function+"' doesn't exist: No such class");
		}
		if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException("Method '"+function+"' is instance method");
		if (method.getReturnType() != Double.TYPE) throw new NoSuchMethodException("Method '"+function+"' doesn't return double");
	}
	public double get(double x) {
		try {
			// Any failure, including an exception thrown by the target, is printed and rethrown as
			// an Error naming x.
			return ((Double) method.invoke(null,new Object[] { new Double(x)})).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error("Function " + name + " threw exception on " + x);
		}
	}
	public String toString() { return name; }
}
