/*
 * Opens a registration form and fetches a user's verification info through one
 * RegistrationFormManager per feature instance, and reports each outcome to the game with
 * SdkUnity.sendToGame. The manager is created from the game activity on the first openForm or
 * getUserVerificationInfo call and reused after that, so closeForm does nothing until one of those
 * has run. SDK result models are copied into flat classes with public fields that carry data or an
 * error. The three callbacks of one openForm call share a single result object, so the shown and
 * closed messages carry whatever data or error the result callback has set by then.
 */
package com.ixtefen.gmsdkunity.features;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback;
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager;
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult;
import com.ixtefen.sdk.android.registration.form.model.UserVerificationInfo;
import com.ixtefen.sdk.android.utils.LocaleUtils;

import java.util.Locale;

public class RegistrationFormFeature {
    /**
     * Stays null until openForm or getUserVerificationInfo first runs. It has package access and
     * no synchronization, so concurrent first calls could each create a manager.
     */
    RegistrationFormManager manager;

    public void openForm(String region, String locale, boolean forceDisplay) {
        SdkUnity.log("openForm() called with: region = [" + region + "], locale = [" + locale + "], forceDisplay = [" + forceDisplay + "]");
        if (manager == null) {
            this.manager = new RegistrationFormManager(SdkUnity.getGameActivity());
        }
        // Created once per openForm call and shared by all three callbacks, so a dialog-shown
        // message sent before onResult carries neither data nor an error.
        CompatibleRegistrationFormResult gopResult = new CompatibleRegistrationFormResult();
        // The device locale is the default. It is replaced only when locale splits on "_" into
        // exactly two parts: "en_US" gives language "en" and country "US", while "en" or
        // "zh_Hant_TW" keep the default.
        Locale formLocale = LocaleUtils.INSTANCE.getLocale();
        if(!TextUtils.isEmpty(locale)) {
            String[] parts = locale.split("_");
            if(parts.length == 2) {
                formLocale = new Locale(parts[0], parts[1]);
            }
        }
        manager.openForm(region, formLocale, forceDisplay, new RegistrationFormCallback() {

            @Override
            public void onDialogShown() {
                SdkUnity.sendToGame(MsgType.OnRegistrationFormDialogShown, gopResult);
            }

            @Override
            public void onDialogClosed() {
                SdkUnity.sendToGame(MsgType.OnRegistrationFormDialogClosed, gopResult);
            }

            @Override
            public void onResult(Result<RegistrationFormResult> result) {
                // On success only data is filled; on failure only the error is set and data stays
                // null, so the game must check the error before reading data.
                if (result.isSuccess()) {
                    gopResult.data = new CompatibleRegistrationFormInfo(result.unwrap());
                } else {
                    gopResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnRegistrationFormResult, gopResult);
            }
        });
    }

    /**
     * Unlike openForm, every reply here builds a fresh result object, so one call cannot leak data
     * into another.
     */
    public void getUserVerificationInfo(final String region) {
        SdkUnity.log("getUserVerificationInfo() called with: region = [" + region + "]");
        if (manager == null) {
            this.manager = new RegistrationFormManager(SdkUnity.getGameActivity());
        }

        manager.getUserVerificationInfo(region, result -> {
            GetUserVerificationResult gopUserVerificationResult = new GetUserVerificationResult();
            if (result.isSuccess()) {
                gopUserVerificationResult.data = new CompatibleUserVerificationInfo(result.unwrap());
            }
            else {
                gopUserVerificationResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetUserVerificationInfo, gopUserVerificationResult);
        });
    }

    /**
     * Safe to call at any time: with no manager yet it does nothing, and it sends no message to
     * the game.
     */
    public void closeForm() {
        if (manager != null) {
            manager.closeForm();
        }
    }

    /**
     * A plain copy of the SDK's game requirement, with public fields that the game can read
     * directly.
     */
    public static class CompatibleBaseGameRequirement {
        public boolean isRequired;
        public int gameMinimumAge;
        public int govMinimumAge;
        public boolean isSkippable;
    }

    public static class CompatibleRegistrationFormInfo {
        public boolean hasUserSkipped;
        public boolean hasUserIdentified;
        public boolean wasFormDisplayed;
        public CompatibleBaseGameRequirement gameRequirement;

        /**
         * Reads getGameRequirement() four times, so that value must be non-null or construction
         * fails with a NullPointerException.
         */
        public CompatibleRegistrationFormInfo(RegistrationFormResult result) {
            hasUserSkipped = result.getHasUserSkipped();
            hasUserIdentified = result.getHasUserIdentified();
            wasFormDisplayed =result.getWasFormDisplayed();
            gameRequirement = new CompatibleBaseGameRequirement();
            gameRequirement.isRequired = result.getGameRequirement().isRequired();
            gameRequirement.gameMinimumAge = result.getGameRequirement().getGameMinimumAge();
            gameRequirement.govMinimumAge = result.getGameRequirement().getGovMinimumAge();
            gameRequirement.isSkippable = result.getGameRequirement().isSkippable();
        }
    }

    public static class CompatibleUserVerificationInfo {
        public String ageGroup;
        public int status;

        public CompatibleUserVerificationInfo(UserVerificationInfo info) {
            this.ageGroup = info.getAgeGroup();
            String verificationStatus = info.getVerificationStatus();
            // A switch on a String throws NullPointerException when verificationStatus is null.
            // Otherwise "VERIFIED_SUCCESS" gives 1, "VERIFYING" gives 2, "VERIFIED_FAILED" gives
            // 3, "UNVERIFIED" gives 4, and any other text, such as "PENDING", falls to the default
            // 0 even though that case is written first.
            switch (verificationStatus) {
                default:
                    this.status = 0;
                    break;
                case "VERIFIED_SUCCESS":
                    this.status = 1;
                    break;
                case "VERIFYING":
                    this.status = 2;
                    break;
                case "VERIFIED_FAILED":
                    this.status = 3;
                    break;
                case "UNVERIFIED":
                    this.status = 4;
                    break;
            }
        }
    }

    /**
     * The reply for OnGetUserVerificationInfo: data on success, error fields from BaseResult on
     * failure.
     */
    public static class GetUserVerificationResult extends BaseResult {
        public CompatibleUserVerificationInfo data;
    }

    /**
     * The object shared across one openForm call; data is assigned only once a successful onResult
     * arrives.
     */
    public static class CompatibleRegistrationFormResult extends BaseResult {
        public CompatibleRegistrationFormInfo data;
    }
}
