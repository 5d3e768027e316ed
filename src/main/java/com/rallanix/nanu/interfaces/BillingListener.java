/*
 * Receives the server response to a credit list request.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.models.RetroResponse;

public interface BillingListener {
    void creditListResponse(RetroResponse creditListResponse);
}
