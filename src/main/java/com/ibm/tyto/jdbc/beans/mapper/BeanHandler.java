/*
 * Reads and writes bean properties by reflection, building each accessor name from the property
 * name with its first letter upper-cased. A read goes through the public getter, trying "get" and
 * then "is"; a write goes through the first public one-argument setter of the matching name.
 */
package com.ibm.tyto.jdbc.beans.mapper;

import java.lang.reflect.Method;

/**
 * Reads and writes simple bean properties through their getters and setters.
 */
public final class BeanHandler {

    private BeanHandler() {
    }

    public static Object getSimpleProperty(Object bean, String name) throws Exception {
        return getter(bean, name).invoke(bean);
    }

    /** @return the type the property's getter returns */
    public static Class getPropertyType(Object bean, String name) throws Exception {
        return getter(bean, name).getReturnType();
    }

    /**
     * Sets the property, narrowing a number to the setter's Integer or int.
     */
    public static void setSimpleProperty(Object bean, String name, Object value) throws Exception {
        // For example, "id" gives "setId". An empty name throws from charAt before any lookup.
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // getMethods lists public methods, inherited ones included. The first with the right name
        // and one parameter wins, so among overloads the choice follows reflection order.
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
                Class type = method.getParameterTypes()[0];
                // A Long 5 read from JDBC becomes Integer 5 for an int or Integer setter, so the
                // invoke does not fail on the type.
                if (value instanceof Number && (type == Integer.class || type == int.class)) {
                    value = Integer.valueOf(((Number) value).intValue());
                }
                method.invoke(bean, value);
                return;
            }
        }
        throw new NoSuchMethodException(bean.getClass().getName() + "." + setterName);
    }

    private static Method getter(Object bean, String name) throws NoSuchMethodException {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            return bean.getClass().getMethod("get" + suffix);
        } catch (NoSuchMethodException e) {
            // If neither getter exists, the exception for the "is" name propagates.
            return bean.getClass().getMethod("is" + suffix);
        }
    }
}
