/*
 * Ties AbstractSpinerAdapter to plain String items and only passes the context on to its
 * constructor.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner;

import android.content.Context;

public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {
    public NormalSpinerAdapter(Context mContext) {
        super(mContext);
    }
}
