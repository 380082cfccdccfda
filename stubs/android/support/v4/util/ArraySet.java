// Stand-in for android.support.v4.util.ArraySet (support library v4): a plain Set of values.
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet here, unlike the library's.
 */
public class ArraySet<E> extends HashSet<E> {
}
