/*
 * Looks up resource ids by name, either through Resources.getIdentifier or by reading static
 * fields of the package's generated R classes through the given class loader. A lookup that fails
 * yields 0, or null for a styleable array, and never throws.
 */
package org.velreren.pluginlibrary.utils;

import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * 按名字查找资源 id：插件与宿主共用一套代码，资源 id 不能写死
 */
public class ResourcesToolForPlugin {

    private final Resources mResources;
    private final String mPackageName;
    private final ClassLoader mClassLoader;
    /** true: 从 packageName.R 的内部类反射读取；false: 通过 Resources.getIdentifier 查找 */
    private final boolean mByReflection;

    public ResourcesToolForPlugin(Resources resources, String packageName, ClassLoader classLoader, boolean byReflection) {
        mResources = resources;
        mPackageName = packageName;
        mClassLoader = classLoader;
        mByReflection = byReflection;
    }

    public int getResourceIdForLayout(String name) {
        return getResourceId(name, "layout");
    }

    public int getResourceIdForID(String name) {
        return getResourceId(name, "id");
    }

    public int getResourceForStyleable(String name) {
        // Styleable values are always read by reflection, whatever mByReflection says. A field
        // holding an int[] gives 0 here, and the array method below gives null for an int field.
        Object value = readField("styleable", name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public int[] getResourceForStyleables(String name) {
        Object value = readField("styleable", name);
        return value instanceof int[] ? (int[]) value : null;
    }

    private int getResourceId(String name, String type) {
        if (mByReflection) {
            Object value = readField(type, name);
            return value instanceof Integer ? (Integer) value : 0;
        }
        // getIdentifier returns 0 when no resource with that name and type exists.
        return mResources.getIdentifier(name, type, mPackageName);
    }

    private Object readField(String type, String name) {
        try {
            // Builds the nested class name: type "layout" in package a.b gives a.b.R$layout. A
            // missing class or field, or any other failure, yields null.
            Class<?> clazz = Class.forName(mPackageName + ".R$" + type, true, mClassLoader);
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
