/*
 * Checks wizard tokens by comparing the given token with the one held in WizardBackendConfig. It
 * reports SUCCESS or FAILED along with the token storage file.
 */
package com.jetbrains.installer.config;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.installer.model.WizardBackendConfig;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class WizardAuthService implements AuthService {
    @Autowired
    WizardBackendConfig wizardBackendConfig;

    @NotNull
    @Override
    public AuthResult authenticate(@NotNull String token) {
        // Calling equals on the stored token means a mismatching or null argument yields FAILED
        // instead of an exception.
        return new AuthResult(wizardBackendConfig.getWizardToken().equals(token) ? AuthResult.Code.SUCCESS : AuthResult.Code.FAILED, null, wizardBackendConfig.getWizardTokenStorage().toFile());
    }
}
