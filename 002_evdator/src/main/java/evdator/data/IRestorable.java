/*
 * Serializable objects that hand out a snapshot and restore their state from it.
 */
package evdator.data;

import java.io.Serializable;

public interface IRestorable extends Serializable {
    public void restoreFrom(Object restoreObj);
    public Object getRestoreObj();
}
