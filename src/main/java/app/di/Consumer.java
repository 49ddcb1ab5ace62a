/*
 * Single-method callback interface that receives a value and returns nothing.
 */
package app.di;

public interface Consumer<T> {
void accept(T o);
}
