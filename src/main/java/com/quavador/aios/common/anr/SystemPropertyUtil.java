/*
 * Reads Android system properties, falling back to a given default.
 */
package com.quavador.aios.common.anr;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyUtil {
    // android.os.SystemProperties is hidden, so it is reached through reflection
    public static String getSystemProperty(Context context,String key,String defaultValue)
            throws IllegalArgumentException{
        String value;
        try{
            Class systemProperties=context.getClassLoader().loadClass("android.os.SystemProperties");
            Class[] paramTypes=new Class[2];
            paramTypes[0]=String.class;
            paramTypes[1]=String.class;
            Method method=systemProperties.getMethod("get",paramTypes);
            // get is static, so the object passed as receiver is ignored; the platform returns the
            // default when the key is unset.
            value=(String) method.invoke(systemProperties,new Object[]{new String(key),new String(defaultValue)});
        }catch (IllegalArgumentException ex){
            throw ex;
        }catch (Exception e){
            value=defaultValue;
        }
        return value;
    }
}
