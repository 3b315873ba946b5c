package com.rd.recsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives RecSdkService's "com.rd.recsdk.ACTION_MSG" broadcasts: type 6 ends a recording (result 0
 * is success with the saved file, any other result a failure with its message), type 4 is a refused
 * root request and type 9 the start of a recording.
 */
public abstract class RecordMessageHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = intent.getIntExtra("result", 0);
        switch (intent.getIntExtra("com.rd.car.messageType", 0)) {
            case 6:
                if (result == 0) {
                    onRecordSuccess(intent.getStringExtra("intent_extra_rec_save_file"));
                } else {
                    onRecordFailed(result, intent.getStringExtra("result_msg"));
                }
                break;
            case 4:
                onRequestRootFail(result);
                break;
            case 9:
                onRecordBegin();
                break;
            default:
                break;
        }
    }

    protected abstract void onRecordFailed(int what, String msg);

    protected abstract void onRecordSuccess(String name);

    protected abstract void onRequestRootFail(int what);

    protected abstract void onRecordBegin();
}
