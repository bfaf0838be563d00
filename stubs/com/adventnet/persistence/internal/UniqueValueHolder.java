/* Stand-in for the persistence framework's UniqueValueHolder: a key that is not generated yet.
 * DataAccess.update gives it a number, and every saved row that holds it gets that number. */
package com.adventnet.persistence.internal;

public class UniqueValueHolder
{
    public Object getValue()
    {
        return this.value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return this.value == null ? "<new key>" : "<new key " + this.value + ">";
    }

    private Object value = null;
}
