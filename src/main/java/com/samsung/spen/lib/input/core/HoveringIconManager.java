/*
 * Sets and removes the pen hovering icon by calling static methods of android.view.PointerIcon
 * through reflection, so the class is looked up by name at run time. One shared instance is
 * created lazily by getInstance and holds the looked-up class and Method objects. Each public
 * method first makes sure the class is loaded, then finds its Method on the first call and reuses
 * it afterwards, then invokes it with a null receiver because the targets are static. Any lookup
 * or invocation failure is thrown on to the caller.
 */
package com.samsung.spen.lib.input.core;

import android.graphics.drawable.Drawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HoveringIconManager {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static HoveringIconManager instance;
	
	private Class pointerIconClass;
	private Method setHoveringIconMethod = null;
	private Method setHoveringIconTypeMethod = null;
	private Method removeCustomIconMethod = null;
	/**
	 * Set by loadPointerIconClass once Class.forName has found the class, so that a found class is
	 * not looked up again.
	 */
	private boolean initialized = false;

	public static HoveringIconManager getInstance() {
		if(instance == null) {
			instance = new HoveringIconManager();
		}
		
		return instance;
	}
	
	public int setHoveringIcon(int iconType, Drawable icon) throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		loadPointerIconClass();
		
		if(setHoveringIconMethod == null) {
			Class parameterTypes[] = new Class[2];
			parameterTypes[0] = int.class;
			parameterTypes[1] = Drawable.class;
			// Looks up the (int, Drawable) overload of setHoveringSpenIcon.
			setHoveringIconMethod = pointerIconClass.getMethod("setHoveringSpenIcon", parameterTypes);
		}
		
		Object parameters[] = new Object[2];
		parameters[0] = iconType;
		parameters[1] = icon;
		
		// invoke returns an Object, which is cast to Integer and then unboxed to the int result.
		return (Integer) setHoveringIconMethod.invoke(null, parameters);
	}
	
	public void setHoveringIconType(int iconType) throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		loadPointerIconClass();
		
		if(setHoveringIconTypeMethod == null) {
			Class parameterTypes[] = new Class[2];
			parameterTypes[0] = int.class;
			parameterTypes[1] = int.class;
			// Same method name as in setHoveringIcon, but this looks up the (int, int) overload,
			// so the two cached Methods differ.
			setHoveringIconTypeMethod = pointerIconClass.getMethod("setHoveringSpenIcon", parameterTypes);
		}
		
		Object parameters[] = new Object[2];
		parameters[0] = iconType;
		// The second argument is always -1; the caller supplies only the iconType.
		parameters[1] = -1;
		setHoveringIconTypeMethod.invoke(null, parameters);
	}
	
	public void removeCustomIcon(int id) throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		loadPointerIconClass();
		
		if(removeCustomIconMethod == null) {
			Class parameterTypes[] = new Class[1];
			parameterTypes[0] = int.class;
			removeCustomIconMethod = pointerIconClass.getMethod("removeHoveringSpenCustomIcon", parameterTypes);
		}
		
		Object parameters[] = new Object[1];
		parameters[0] = id;
		removeCustomIconMethod.invoke(null, parameters);
	}
	
	private void loadPointerIconClass() throws ClassNotFoundException {
		if(initialized == false) {
			// The flag is set after the lookup, so a lookup that throws is repeated (and throws
			// again) on the next call.
			pointerIconClass = Class.forName("android.view.PointerIcon");
			initialized = true;
		}
	}
}
