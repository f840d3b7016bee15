/*
 * Builds java.lang.reflect.Proxy objects that implement a given interface and carry a single int
 * or String value. Each proxy answers toString, equals and hashCode itself. Any method whose
 * return type matches the wrapped value returns that value; other primitive-returning methods give
 * 0 and the rest give null. MockAgeVerification uses the int form to build status objects that
 * AgeVerifier's equals(Integer) checks can match.
 */
package info.selmevia.age;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

public class FakeValues {

    /**
     * Creates a custom dynamic fake implementation for AgeSignalsVerificationStatus int like underline values.
     */
    public static <T> T createFakeIntValue(Class<T> type, int fakeValue) {
        final String fakeName = "Fake<" + type.getSimpleName() + ">";

        // Proxy.newProxyInstance accepts only interfaces, so type must be one; passing a class
        // throws IllegalArgumentException.
        return (T) Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        Class<?> returnType = method.getReturnType();

                        // toString is matched by name because its String return type would
                        // otherwise fall through to the null case.
                        if (methodName.equals("toString")) {
                            return fakeName + "{value=" + fakeValue + "}";
                        }
                        // Against an Integer, equals compares numbers, so a proxy made with 4
                        // equals Integer 4. Any other object matches only this same proxy.
                        if (methodName.equals("equals") && args != null && args.length == 1) {
                            Object other = args[0];
                            if (other instanceof Integer) return ((Integer) other).intValue() == fakeValue;
                            return proxy == other;
                        }
                        // hashCode must be handled before the int rule below, which would
                        // otherwise return fakeValue itself.
                        if (methodName.equals("hashCode")) {
                            return Objects.hash(fakeValue);
                        }

                        // Any int-returning interface method yields the wrapped value, whatever
                        // its name.
                        if (returnType.equals(int.class)) {
                            return fakeValue;
                        }

                        if (returnType.isPrimitive()) return 0;
                        return null;
                    }
                }
        );
    }

    /**
     * Creates a custom dynamic fake implementation for String like underline values.
     */
    public static <T> T createFakeStringValue(Class<T> type, @NonNull String realValue) {
        final String fakeName = "Fake<" + type.getSimpleName() + ">";

        return (T) Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class[]{type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();

                        // equals(String) compares against the wrapped value
                        if (methodName.equals("equals") && args != null && args.length == 1) {
                            Object other = args[0];
                            // Equality holds against a String with the same contents, and
                            // otherwise only for the very same proxy.
                            if (other instanceof String) {
                                return realValue.equals(other);
                            }
                            return proxy == other;
                        }

                        // toString must come before the String-return rule, which would otherwise
                        // return realValue without the Fake<...> wrapper.
                        if (methodName.equals("toString")) {
                            return fakeName + "{value=\"" + realValue + "\"}";
                        }
                        if (methodName.equals("hashCode")) {
                            return Objects.hash(realValue);
                        }
                        // Every other String-returning method yields the wrapped text.
                        if (method.getReturnType().equals(String.class)) {
                            return realValue;
                        }
                        if (method.getReturnType().isPrimitive()) return 0;
                        return null;
                    }
                }
        );
    }
}
