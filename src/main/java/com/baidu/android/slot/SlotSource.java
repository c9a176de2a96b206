/*
 * Contract for a named source of string values with an Observable for change notices.
 */
package com.baidu.android.slot;

import java.util.List;
import java.util.Observable;

public interface SlotSource {

    public String getName();

    public List<String> getValues();

    public Observable getObservable();

}
