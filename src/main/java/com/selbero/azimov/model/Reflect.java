package com.selbero.azimov.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovCheckBox;
import com.selbero.azimov.view.AzimovSwitch;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A class that retrieves things from the resources, such as images,
 * reflection, strings and other resource related stuff.
 * 
 */
public class Reflect {

    // == Finals ==

    private static final String TAG = Reflect.class.getName();
    
    /**
     * Used to speed up getResourceId
     */
    public static HashMap<String, Integer> sResourceIds = new HashMap<String, Integer>();

    private static final String BOOL_FALSE_STRINGS[] = {"0", "false", "no"};
    private static final String BOOL_TRUE_STRINGS[] = {"1", "true", "yes"};


    // == Methods ==

    private static Method mMotionEvent_getPointerCount;

    static {
        initCompatibility();
    }

    @SuppressWarnings("unchecked")
    private static void initCompatibility() {
        {
            try {
                mMotionEvent_getPointerCount = MotionEvent.class.getMethod("getPointerCount", new Class[]{});
            } catch (NoSuchMethodException e) {
                /* no biggie */
            }
        }

    }

    public static int getPointerCount(MotionEvent e) {
        int result = 1;

        try {
            result = (Integer) mMotionEvent_getPointerCount.invoke(e);
        } catch (InvocationTargetException x) {
            Log.e(TAG, "getPointerCount", x);
        } catch (IllegalAccessException x) {
            Log.e(TAG, "getPointerCount", x);
        }

        return result;
    }

    /**
     * set background save on current OS version
     *
     * @param view View to set background
     * @param background background to set
     */
    public static void setViewBackgroundDrawable(@Nullable View view, @Nullable Drawable background){
        if(view != null){
            if(android.os.Build.VERSION.SDK_INT >= 16){
                view.setBackground(background);
            } else {
                //noinspection deprecation
                view.setBackgroundDrawable(background);
            }
        }
    }

    public static int getSeekBarThumbSize(Context context, SeekBar seekBar) {
        Integer width = null;
        if(Build.VERSION.SDK_INT >= 16){
            final Drawable seekBarThumb = seekBar.getThumb();
            if(seekBarThumb != null){
                width = seekBarThumb.getIntrinsicWidth();
            }
        }

        if(width == null) width = Util.dpToPixel(Build.VERSION.SDK_INT >= 11 ? 32 : 16) ;

        return width;
    }

    /**
     * Get the resource id for a resource with <code>name</code>
     * 
     * @param type
     *            resource type - "drawable" or "string" or any other type from
     *            R class
     * @param name
     *            resource name - used in xml and code.
     * @return resource id. Returns 0 if resource does not exist or
     *         <code>name</code> is null
     */
    public static int getResourceId(String type, @Nullable String name) {
        final String packageName = Controller.getContext().getPackageName();
        final String key = type + "__" + name;
        Integer id = Reflect.sResourceIds.get(key);
        if (id == null) {
            id = 0;
            if (name != null) {
                id = Controller.getContext().getResources().getIdentifier(name, type, packageName);
                Reflect.sResourceIds.put(key, id);
            }
        }
        return id;
    }

    /**
     * Retrieve a string by name.
     * 
     * @param name
     * @return string
     */
    @Nullable
    public static String getResourceString(@Nullable String name) {
        int id = Reflect.getResourceId("string", name);
        String str = null;
        if (id > 0) {
            str = Controller.getContext().getString(id);
        }
        return str;
    }

    /**
     * Retrieve a string array by name.
     * 
     * @param context
     * @param name
     * @return string array
     */
    @Nullable
    public static String[] getResourceStringArray(Context context, String name) {
        int id = Reflect.getResourceId("array", name);
        String[] strs = null;
        if (id > 0) {
            strs = context.getResources().getStringArray(id);
        }
        return strs;
    }

    /**
     * Get a boolean from the string resource with the given name.
     * 
     * @param default_boolean
     *            Boolean to return if no value is found.
     * @return boolean
     */
    public static boolean getResourceBoolean(Context context, @Nullable String name, boolean default_boolean) {

        String str = Reflect.getResourceString(name);
        if (str != null) {
            for (String s : Reflect.BOOL_TRUE_STRINGS) {
                if (s.equalsIgnoreCase(str)) {
                    default_boolean = true;
                    break;
                }
            }
            for (String s : Reflect.BOOL_FALSE_STRINGS) {
                if (s.equalsIgnoreCase(str)) {
                    default_boolean = false;
                    break;
                }
            }
        }

        return default_boolean;
    }

    /**
     * Get a color for the given string.
     * 
     * @param name
     *            String
     * @return Integer
     */
    @Nullable
    public static Integer getResourceColor(Context context, String name) {
        int id = Reflect.getResourceId("color", name);
        Integer value = null;
        if (id > 0) {
            value = context.getResources().getColor(id);
        }
        return value;
    }

    /**
     * Get a color for the given color resource id.
     *
     * @param colorId
     *         resource id
     * @return color or null if resource is not valid
     */
    @Nullable
    public static Integer getResourceColor(Context context, @ColorRes int colorId){
        Integer color = null;
        if(colorId > 0){
            try {
                color = context.getResources().getColor(colorId);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "getResourceColor", e);
            }
        }
        return color;
    }


    /**
     * Get a drawable for the given string.
     * 
     * @param resource_name
     * @return drawable
     */
    @Nullable
    public static Drawable getResourceDrawable(Context context, @Nullable String resource_name) {
        int id = Reflect.getResourceId("drawable", resource_name);
        return getResourceDrawable(context, id);
    }

    /**
     * Get a Drawable for the given input.
     *
     * @param drawableId
     *            Drawable resource id
     * @return Drawable
     */
    @Nullable
    public static Drawable getResourceDrawable(@DrawableRes int drawableId){
        return Reflect.getResourceDrawable(Controller.getContext(), drawableId);
    }

    /**
     * Get a Drawable for the given input.
     * 
     * @param resource_id
     *            Drawable resource id
     * @return Drawable
     */
    @Nullable
    public static Drawable getResourceDrawable(Context context, @DrawableRes int resource_id) {
        Drawable drawable = null;
        if (resource_id > 0) {
            try {
                drawable = context.getResources().getDrawable(resource_id);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "getResourceDrawable. Resources.NotFoundException", e);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "getResourceDrawable. OutOfMemoryError", e);
            }
        }
        return drawable;
    }

    /**
     * Get a float for the given string.
     * 
     * @param resource_name
     *            String
     * @return Float
     */
    @Nullable
    public static Float getResourceFloat( @Nullable String resource_name) {
        String str = Reflect.getResourceString(resource_name);
        Float value = null;
        if (str != null) {
            try {
                value = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                Log.e(TAG, "getResourceFloat", e);
            }
        }
        return value;
    }

    /**
     * Get an int for the given input.
     * 
     * @param default_string
     *            String
     * @return Integer
     */
    @Nullable
    public static Integer getResourceInt( @Nullable String default_string) {
        return getResourceInt(Controller.getContext(), default_string);
    }

    /**
     * Get an int for the given input.
     * 
     * @param default_string
     *            String
     * @return Integer
     */
    @Nullable
    public static Integer getResourceInt(Context context, @Nullable String default_string) {
        int resId = Reflect.getResourceId("integer", default_string);
        Integer value = null;
        if (resId > 0) {
            value = context.getResources().getInteger(resId);
        }
        return value;
    }
    
    /**
     * Accounts for the underlying API version, and returns the size in bytes of a bitmap
     * using the most accurate method available.
     */
    @SuppressLint({"NewApi"})
	public static long getBitmapSizeInBytes(Bitmap bitmap) {
		long bitmapByteCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1? bitmap.getRowBytes() * bitmap.getHeight(): bitmap.getByteCount();
		return bitmapByteCount;
	}
    
    /**
     * Accounts for the underlying API version, and returns the block size of a file system
     * using the method available.
     */
    @SuppressLint({"NewApi"})
    public static long getBlockSize(StatFs statFs) {
        long size = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                statFs.getBlockSize(): statFs.getBlockSizeLong();
        return size;
    }

    /**
     * Accounts for the underlying API version, and returns the number of available blocks
     * of a file system using the method available.
     */
    @SuppressLint({"NewApi"})
    public static long getAvailableBlocks(StatFs statFs) {
        long size = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                statFs.getAvailableBlocks(): statFs.getAvailableBlocksLong();
        return size;
    }

    /**
     * Checks whether device API level is at least as high as given.
     *
     * For example,  if you check or API level 14 then result will be true, if device API level is 14, 15 at so on.
     */
    public static boolean isApiLevelAtLeast(int apiLevel){
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    //
    // Type safe reflection method
    //

    /**
     * build a reflection class
     * You must call withClassName or setDefaultClassName first
     */
    public static class BuildClass {

        public static BuildClass withClassNameSetting(String settingKey){
            final Class<?> className = Util.getClassFromSettings(settingKey, null);

            return withClassName(className);
        }

        public static BuildClass withClassName(Class className){
            final BuildClass buildClass = new BuildClass();
            buildClass.mClassName = className;

            return buildClass;
        }

        private Class<?> mClassName;
        private Class mParameterTypes[];
        private Object mParameters[];

        /**
         * set a class name that will be used, if no class name is already set
         */
        public BuildClass setDefaultClassName(Class className) {
            if (mClassName == null) {
                mClassName = className;
            }
            return this;
        }

        /**
         * Set the parameters that will be passed to the
         * constructor or method. This method is overwritten
         * by setParameterTypes. If set, both
         * the parameters as well as the parameterTypes must have
         * the same length.
         */
        public BuildClass setParameters(Object... parameters) {
            mParameters = parameters;
            return this;
        }

        /**
         * set the parameter types
         */
        public BuildClass setParameterTypes(Class... parameterTypes) {
            mParameterTypes = parameterTypes;
            return this;
        }

        /**
         * Run the constructor, called last after setting all the
         * different parameters.
         *
         * @return
         * Returns a new instance of the class type, or null
         * if nothing was found.
         */
        @Nullable
        public Object runConstructor() {
            Object instance = null;
            if (mClassName != null) {
                try {
                    if (mParameterTypes == null && mParameters != null) {
                        mParameterTypes = getClasses(mParameters);
                    }

                    Constructor<?> constructor = mClassName.getConstructor(mParameterTypes);
                    constructor.setAccessible(true);
                    instance = constructor.newInstance(mParameters);
                } catch (Exception e) {
                    Log.e(TAG, "runConstructor", e);
                }
            }
            return instance;
        }

        /**
         * run the method and return the instance object of the
         * method. For void methods, ignore the object returned.
         */
        public Object runMethod(String methodName) {
            Object instance = null;

            if (
                    mClassName != null &&
                            !TextUtils.isEmpty(methodName)
                    ) {
                try {
                    if (mParameterTypes == null && mParameters != null) {
                        mParameterTypes = getClasses(mParameters);
                    }

                    Method method = mClassName.getDeclaredMethod(methodName, mParameterTypes);
                    instance = method.invoke(null, mParameters);
                } catch (Exception e) {
                    Log.e(TAG, "runMethod", e);

                }
            }

            return instance;
        }


        private static Class<?>[] getClasses(@NonNull Object[] parameters) {
            Class<?>[] classes = new Class<?>[parameters.length];

            for (int i = 0; i < parameters.length; i++) {
                classes[i] = parameters[i].getClass();
            }

            return classes;
        }

    }

    public static void setFinal(Field field, Object obj, Object newValue) throws Exception {
        field.setAccessible(true);
        // Android's runtime keeps a field's modifiers in accessFlags
        Field modifiersField = Field.class.getDeclaredField("accessFlags");
        modifiersField.setAccessible(true);
        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

        field.set(obj, newValue);
    }

    public static CompoundButton getSwitchCompoundButton(Context context){
        CompoundButton actionCompoundBtn;
        if(isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
            actionCompoundBtn= new AzimovSwitch(context);
        } else {
            actionCompoundBtn = new AzimovCheckBox(context);
        }
        return actionCompoundBtn;
    }
}
