// Stand-in for the platform's hidden com.android.internal.util.Predicate, which android-all 15
// does not carry: the one method the app's callers implement and call.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
