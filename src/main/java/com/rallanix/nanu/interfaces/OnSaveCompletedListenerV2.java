/*
 * Reports whether saving a Messages object succeeded, and passes that object back.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.models.Messages;

public interface OnSaveCompletedListenerV2 {
    void onSaveCompletedV2(boolean status, Messages sms);
}
