package com.ibm.ws.fabric.support.g11n.logging;

import com.ibm.ws.fabric.support.g11n.Translations;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives logs that hand every call to the commons-logging log of the class. A translated message
 * is written as its text, since the underlying log prints its toString().
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class clazz, Translations translations) {
        final org.apache.commons.logging.Log target = org.apache.commons.logging.LogFactory.getLog(clazz);
        return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class[] { Log.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
