/*
 * Ties AbstractSpinerAdapter to CustemObject items and only passes the context on to its
 * constructor.
 */
package com.galdedex.splant.SystemDefinedLevel.GenericControls.Spiner;

import android.content.Context;

public class CustemSpinerAdapter extends AbstractSpinerAdapter<CustemObject> {
    public CustemSpinerAdapter(Context mContext) {
        super(mContext);
    }
}
