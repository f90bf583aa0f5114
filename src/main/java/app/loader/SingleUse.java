/*
 * Hands its value out at most once, even when threads race for it.
 */
package app.loader;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleUse<T>
{

    private AtomicBoolean taken = new AtomicBoolean(false);

    private final T value;

    public SingleUse(T value)
    {
        this.value = value;
    }

    public T take()
    {
        // compareAndSet lets exactly one caller win; every later take returns null.
        if (taken.compareAndSet(false, true))
            return value;
        return null;
    }
}
