/*
 * Creates an object from a class name through its no-argument constructor.
 */
package com.game.sdk.login;

import com.game.sdk.common.log.Log;

public class ReflectUtils {

    /**
     * 反射创建对象
     */
    public static Object newInstanceByName(String name) throws ClassNotFoundException {
        // An unknown name throws ClassNotFoundException to the caller. Any failure while
        // constructing is logged, and the method returns null.
        Class<?> clazz = Class.forName(name);
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("XSDK", "doNoArgsInstance failed. can not instantiate class:" + name, e);
        }
        return null;
    }
}
