/*
 * Uses reflection to walk the target's class and its superclasses, stopping at Object or
 * BaseActivity. Each field annotated with @Data whose type is an ObservableData and whose value is
 * non-null is registered with the provider. The name used is the annotation's value, or the field
 * name when that value is empty. Fields that are unannotated, of another type, null or unreadable
 * are skipped, with logging only when Logger.canLog is set.
 */
package com.qualavik.appframework.util;

import com.qualavik.appframework.annotation.Data;
import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.data.ObservableData;
import com.qualavik.appframework.data.SimpleDataProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class AnnotationUtil {
    public static void connectDataBinds(Object target, SimpleDataProvider provider) {
        Class curClass = target.getClass();
        while(curClass != Object.class && curClass != BaseActivity.class) {
            Field[] fields = curClass.getDeclaredFields();
            for(int i = 0;i < fields.length;i++) {
                Field f = fields[i];
                Annotation a = f.getAnnotation(Data.class);
                handleDataAnnotation(target, f, (Data)a, provider);
            }
            curClass = curClass.getSuperclass();
        }
    }

    /**
     * A missing annotation, a non-ObservableData type or a null provider returns before the field
     * is read.
     */
    protected static void handleDataAnnotation(Object target, Field field, Data data, SimpleDataProvider provider) {
        if(data == null)
            return;
        if(ObservableData.class.isAssignableFrom(field.getType()) == false)
            return;

        if(provider == null)
            return;
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_DATABIND, "Field : " + field.getName() + ", Annotation : " + data);
        ObservableData dataObject = null;
        try {
            // Allows private fields to be read; without it field.get would throw
            // IllegalAccessException.
            field.setAccessible(true);
            Object value = field.get(target);
            if(value == null) {
                if(Logger.canLog)
                    Logger.writeLog(Logger.TAG_DATABIND, "No Value : " + field.getName());
                return;
            }
            dataObject = (ObservableData)value;
        }catch (IllegalAccessException ex) {
            ex.printStackTrace();
            if(Logger.canLog)
                Logger.writeLog(Logger.TAG_DATABIND, "GetValue Failed : " + ex.toString());
            return;
        }

        String dataName = "";
        if(data == null || data.value().length() == 0) {
            dataName = field.getName();
        }
        else {
            dataName = data.value();
        }

        provider.addData(dataName, dataObject);
    }
}
