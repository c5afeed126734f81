/*
 * Looks up a method by class name and method name through reflection and calls it, returning its
 * result. Any class, lookup or invocation failure is caught and not rethrown, so callers get null
 * instead.
 */
package io.dcloud.qapp.log;

import java.lang.reflect.Method;

public class MethodInvoker {

    /**
     * Passes empty parameter types, so only a no-argument method matches. A null object works only
     * for a static method; for an instance method the call fails and null is returned.
     */
    public static Object invoke(String classname, String methodName, Object object) {
        return invokeWithArgs(classname, methodName, object, new Class[]{}, new Object[]{});
    }

    public static Object invokeWithArgs(String className, String methodName, Object i, Class[] classes, Object[]

            args) {
        Method method = null;
        Object usePlus = null;
        Exception e = null;
        String exName = null;
        try {
            // Public methods first, then the class's own declared (possibly non-public) ones.
            try {
                method = Class.forName(className).getMethod(methodName, classes);
            } catch (NoSuchMethodException e0) {
                method = Class.forName(className).getDeclaredMethod(methodName, classes);
            }
            if (method == null) {
                return usePlus;
            }
            // Needed so that a non-public method found by getDeclaredMethod can be invoked at all.
            method.setAccessible(true);
            usePlus = method.invoke(i, args);
        } catch (ClassNotFoundException ex) {
            exName = "ClassNotFoundException";
            e = ex;
        } catch (NoSuchMethodException ex) {
            exName = "NoSuchMethodException";
            e = ex;
        } catch (Exception ex) {
            exName = "Exception";
            e = ex;
        }
        if (exName != null && !"getJsContent".equals(methodName)) {
        }
        return usePlus;
    }

}
