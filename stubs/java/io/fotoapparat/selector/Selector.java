/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: a selector picks one
 * of the values the camera offers (null when none fits).
 */
package io.fotoapparat.selector;

import java.util.Collection;

public interface Selector<T> {
    T select(Collection<T> available);
}
