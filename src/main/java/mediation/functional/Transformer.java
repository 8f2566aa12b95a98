/*
 * Declares a one-method function that turns a T into an R.
 */
package mediation.functional;

public interface Transformer<T, R> {
    R transform(T t);
}
