package com.solsavia.pref;

/**
 * Told by PrefFile each time it has saved.
 *
 * @see PrefFile#addListener
 */
public interface PrefListener
{
    public void changed();
}
