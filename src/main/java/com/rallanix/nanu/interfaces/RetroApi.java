/*
 * Declares the Retrofit endpoints the app calls on its backend. Each method sends its argument as
 * the body of a POST and returns a Call typed to RetroResponse, which the caller either executes
 * or enqueues. Every path starts with a slash, so Retrofit resolves it from the host of the base
 * URL rather than appending it to the base URL's path. Registration, device token, install
 * tracking, contact, call and credit lookups, and event reporting each have their own body model.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.models.RetroCallContactLookup;
import com.rallanix.nanu.models.RetroCheckUserStatus;
import com.rallanix.nanu.models.RetroConnectionStat;
import com.rallanix.nanu.models.RetroContactsLookup;
import com.rallanix.nanu.models.RetroCreditListSendEvent;
import com.rallanix.nanu.models.RetroCreditsLookup;
import com.rallanix.nanu.models.RetroDeviceToken;
import com.rallanix.nanu.models.RetroEventParams;
import com.rallanix.nanu.models.RetroInstallation;
import com.rallanix.nanu.models.RetroPurchaseSendEvent;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.models.RetroSendEvent;
import com.rallanix.nanu.models.RetroSubmitUserProfile;
import com.rallanix.nanu.models.RetroUserReg;
import com.rallanix.nanu.models.RetroVerifyReg;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RetroApi {

    @POST("/v3/userProfile")
    public Call<RetroResponse> submitUserProfile(@Body RetroSubmitUserProfile retroSubmitUserProfile);

    @POST("/v3/userStatus")
    public Call<RetroResponse> checkUserStatus(@Body RetroCheckUserStatus retroCheckUserStatus);


    @POST("/v3/reg_init")
    Call<RetroResponse> registerUser(@Body RetroUserReg RetroUserReg);

    @POST("/v3/reg_comp")
    Call<RetroResponse> verifyUser(@Body RetroVerifyReg RetroVerifyReg);

    @POST("/v3/reg_device")
    Call<RetroResponse> deviceToken(@Body RetroDeviceToken RetroDeviceToken);

    @POST("/v3/track_install")
    Call<RetroResponse> regInstallation(@Body RetroInstallation RetroInstallation);

    @POST("/v3/ct_lookup")
    public Call<RetroResponse> contactsLookup(@Body RetroContactsLookup retroContactsLookup);

    @POST("/v3/callLookup")
    public Call<RetroResponse> callLookup(@Body RetroCallContactLookup retroCallContactLookup);

    @POST("/v3/cr_lookup")
    public Call<RetroResponse> creditLookup(@Body RetroCreditsLookup retroCreditsLookup);

    /**
     * sendEvent and the three methods after it all post to /v3/trackEvent. They differ only in the
     * body model sent, so each event shape gets its own typed method.
     */
    @POST("/v3/trackEvent")
    public Call<RetroResponse> sendEvent(@Body RetroSendEvent retroSendEvent);

    @POST("/v3/connectionStat")
    public Call<RetroResponse> sendConnectionStat(@Body RetroConnectionStat retroConnectionStat);


    @POST("/v3/trackEvent")
    public Call<RetroResponse> sendEventJson(@Body RetroEventParams retroEventParams);


    @POST("/v3/trackEvent")
    public Call<RetroResponse> sendCreditListEvent(@Body RetroCreditListSendEvent retroCreditListSendEvent);

    @POST("/v3/trackEvent")
    public Call<RetroResponse> sendPurchaseEvent(@Body RetroPurchaseSendEvent retroPurchaseSendEvent);

}
