/*
 * Answers type questions for ASM Types relative to a class loader, as RobustClassWriter needs when
 * it computes common super classes. Each query first asks the loader for an already loaded Class
 * through findLoadedClass, which never triggers loading. When no Class is found, it falls back to
 * ClassInfo, built from the internal name and the loader.
 */
package edu.bramebex.ocd.trace;

import edu.bramebex.deps.asm.Type;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

class TypeUtils {
    
    public static boolean isInterface(Type t, ClassLoader cl) {
        Class<?> clazz = getClassIfLoaded(t, cl);
        if (clazz != null) {
            return clazz.isInterface();
        } else {
            ClassInfo ci = new ClassInfo(t.getInternalName(),cl);
            return ci.isInterface();
        }
    }
    
    public static Type getSuperClass(Type t, ClassLoader cl) {
        Class<?> clazz = getClassIfLoaded(t, cl);
        if (clazz != null) {
            return Type.getType(clazz.getSuperclass());
        } else {
            ClassInfo ci = new ClassInfo(t.getInternalName(), cl);
            return ci.getSuperclass().getType();
        }
    }
    
    /**
     * Reflection is used only when both classes are already loaded. If either one is missing, both
     * sides go through ClassInfo.
     */
    public static boolean isAssignableFrom(Type t, Type u, ClassLoader cl) {
        // short-circuit, check classes first
        Class<?> tClass = getClassIfLoaded(t,cl);
        Class<?> uClass = getClassIfLoaded(u,cl);
        if (tClass != null && uClass != null) {
            return tClass.isAssignableFrom(uClass);
        // check types
        } else {
            ClassInfo tInfo = new ClassInfo(t.getInternalName(),cl);
            ClassInfo uInfo = new ClassInfo(u.getInternalName(),cl);
            return tInfo.isAssignableFrom(uInfo);
        }
    }
    
    /**
     * Primitive sorts map to their TYPE constants, and VOID gives null. Every other sort, besides
     * arrays and objects, is looked up by internal name like a class.
     */
    public static Class<?> getClassIfLoaded(Type t, ClassLoader cl) {
        switch (t.getSort()){
            case Type.ARRAY:  return getArrayClassIfLoaded(t, cl);
            case Type.BOOLEAN: return Boolean.TYPE;
            case Type.BYTE:    return Byte.TYPE;
            case Type.CHAR:    return Character.TYPE;
            case Type.DOUBLE:  return Double.TYPE;
            case Type.FLOAT:   return Float.TYPE;
            case Type.INT:     return Integer.TYPE;
            case Type.LONG:    return Long.TYPE;
            case Type.OBJECT:  return getClassTypeIfLoaded(t, cl);
            case Type.SHORT:   return Short.TYPE;
            case Type.VOID:    return null;
            default:           return getClassTypeIfLoaded(t, cl);
        }
    }
    
    /**
     * The element class must be loaded first. For a two-dimensional int array, dims is {0,0}, and
     * a zero-length instance is created just to obtain its Class.
     */
    public static Class<?> getArrayClassIfLoaded(Type t, ClassLoader cl) {
        Class<?> compType = getClassIfLoaded(t.getElementType(), cl);
        if (compType != null) {
            int[] dims = new int[t.getDimensions()];
            return Array.newInstance(compType, dims).getClass();
        }
        return null;
    }
    
    /**
     * findLoadedClass is protected, so it is reached by reflection and made accessible. It returns
     * only classes that this loader has already recorded. Any failure, including a null loader or
     * access being refused, gives null, which sends callers to the ClassInfo path.
     */
    public static Class<?> getClassTypeIfLoaded(Type t, ClassLoader cl) {
        try {
            String name = t.getInternalName().replace('/', '.');
           
            Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);

            method.setAccessible(true);
            try {
                return (Class<?>) method.invoke(cl, name);
            } finally {
                method.setAccessible(false);
            }
        } catch (Exception e) {
            return null;
        }
    }

}
