/*
 * Delivers a generated URL result along with share intents and a download URL.
 */
package com.rallanix.nanu.interfaces;

import android.content.Intent;

import java.util.List;

public interface OnGenerateFinishedListener {
    public void onUrlCompleted(String result, List<Intent> targetedShareIntents, String downloadUrl);
}
