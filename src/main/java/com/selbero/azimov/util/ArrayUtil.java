package com.selbero.azimov.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    /**
     * Combine 2 string arrays into 1
     * @param arr1 - the first array
     * @param arr2 - the 2nd array
     * @return an array with all the elements from arr1 + arr2
     */
    public static String[] combineStringArrays(String[] arr1, String[] arr2) {
        // Both arrays must be non-null. Order is kept with arr1 first: {"a","b"} plus {"c"} gives
        // {"a","b","c"}.
        String[] result = new String[arr1.length + arr2.length];

        System.arraycopy(arr1, 0, result, 0, arr1.length);
        System.arraycopy(arr2, 0, result, arr1.length, arr2.length);

        // Return the new array.
        return result;
    }

    /**
     * Check if an array contains a specific element
     * @param array - the array to check
     * @param object - the object we check if contained
     * @param <T> - any type
     * @return true if object @object is contained inside @array, false if otherwise
     */
    public static <T> boolean contains(@Nullable T[] array, @Nullable T object) {
        // A null array returns false. Elements must be non-null, because equals is called on each
        // one.
        if (array != null) {
            for (T curObject : array) {
                if (curObject.equals(object)) return true;
            }
        }
        return false;
    }

    /**
     * Check if an array of strings contains a specific element. Trim the elements in the array
     * in case we need to compare strings
     * @param array - the array to check
     * @param object - the object we check if contained
     * @param trimArray - true if we [trim] each element of [array] before comparing, false otherwise
     * @return true if object @object is contained inside @array, false if otherwise
     */
    public static boolean containsString(String[] array, String object, boolean trimArray) {
        // The array must be non-null, but its elements may be null. TextUtils.equals treats two
        // nulls as equal. Only the array elements are trimmed, never object.
        for (String curObject : array) {
            if (curObject != null && trimArray) {
                curObject = curObject.trim();
            }

            if (TextUtils.equals(curObject, object)) return true;
        }
        return false;
    }

    /**
     *
     * @param outerArray - the array we check for if it contains all elements
     * @param innerArray - the array we check if it's contained inside outerArray
     * @return true if all elements in [innerArray] are contained inside [outerArray]
     */
    public static boolean containsAllElements(String[] outerArray, String[] innerArray) {
        // An empty innerArray returns true. Each inner element is checked separately, so
        // duplicates are fine.
        for (String innerElement : innerArray) {
            if (containsString(outerArray, innerElement, false)) continue;
            else return false;
        }

        return true;
    }

    /**
     * Get the number of elements of @param array1 that are also contained in @param array2
     * @param array1 - the 1st array to check
     * @param array2 - the 2nd array to check
     * @return - the number of elements of @array1 found in @array2
     */
    public static int getNumberIdenticalElements(String[] array1, String[] array2) {
        int number = 0;
        // Duplicates in array1 are each counted: {"a","a"} against {"a"} gives 2.
        for (String element1 : array1) {
            if (containsString(array2, element1, false)) number++;
        }

        return number;
    }

    /**
     * Join an ArrayList of any kind together into a String using a separator (glue)
     * @param list - the list of elements we want to merge inside a string
     * @param glue - the separator to use between elements
     * @return - a String with the list elements separated by @param glue
     */
    public static String joinArrayList(List<?> list, String glue) {
        // Elements are converted with String.valueOf, so a null element becomes "null". [1,2,3]
        // with ", " gives "1, 2, 3".
        if (list == null) return "";
        int len = list.size();
        if (len == 0) return "";
        if (len == 1) return String.valueOf(list.get(0));

        String out = String.valueOf(list.get(0));
        for (int i = 1; i < len; i++)
            out += glue + list.get(i);
        return out;
    }

    /***
     * builds string from an array
     * Example: [elementName=themeColumns, customFilenameFormat=jpg, scale=100]
     *
     * to [themeColumns_jpg_100]
     *
     * @param begin - the specified beginning
     * @param iterBegin - the prefix placed before every element
     * @param separator - the separator placed between elements
     * @param defaultNoElements - the value returned when there are no elements
     * @param elements - list of elements, values taken by ORDER of ELEMENTS
     * @return built string
     */
    public static String buildString(String begin, String iterBegin, String separator,
                                     String defaultNoElements, String... elements) {
        // Example: begin "[", iterBegin "", separator "_", default "none", elements "a","b". The
        // result is "[a_b". No closing text is appended. With no elements, defaultNoElements comes
        // back unchanged.
        String builtString = defaultNoElements;

        if (elements != null && elements.length > 0) {
            for(final String mOrder : elements) {
                // Which branch runs depends only on string lengths, compared against
                // defaultNoElements and begin.
                if (builtString.length() == defaultNoElements.length()) {
                    builtString = begin;
                } else if (builtString.length() > begin.length()) {
                    builtString += separator;
                }

                builtString += (iterBegin + mOrder);
            }
        }

        return builtString;
    }

    /**
     * Removes an Object from a String array
     * @param array - the array to remove the object from
     * @param toRemove - the string we must remove from the array
     */
    public static Object[] remove(Object[] array, Object toRemove) {
        // The result is one element shorter and is backed by a String array, so only strings can
        // be stored in it. Elements must be non-null. If toRemove is not found, the original array
        // is returned once the copy fills up. A one-element input returns an empty array.
        Object[] newArray = new String[array.length-1];
        if (newArray.length > 0) {
            int counter = 0;
            for (Object elem : array) {
                if (!elem.equals(toRemove)) {
                    if (counter == newArray.length) return array;
                    newArray[counter] = elem;
                    counter++;
                }
            }
        }
        return newArray;
    }

    // Reverses the array in place and returns it
    public static <T> T[] reverse(T[] array)
    {
        // For odd lengths the middle element stays in place: {1,2,3} becomes {3,2,1}.
        for(int i=0; i<array.length/2; i++)
        {
            T temp = array[i];
            array[i] = array[array.length-1-i];
            array[array.length-1-i] = temp;
        }

        return array;
    }

    /**
     * Converts an array list to a String array. Takes the new ArrayList size to
     * maintain the new size in the array from ArrayList
     * @param list - the array list to convert
     * @return an array of String objects
     */
    public static String[] convertArrayListToArray(ArrayList<String> list) {
        // The array is presized to the list, so toArray fills it rather than allocating a new one.
        String[] stockArr = new String[list.size()];
        stockArr = list.toArray(stockArr);
        return stockArr;
    }
}
