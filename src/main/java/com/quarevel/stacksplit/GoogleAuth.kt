/*
 * Signs a user in with Google through Credential Manager and returns a SignInResult. signIn builds
 * a request for a Google ID token, checks that the returned credential has the ID-token type, and
 * wraps its token in Success. Cancellation, a missing account, provider setup problems and other
 * credential errors each become Failed with a short message. One CredentialManager is created from
 * the constructor context and reused by every signIn call.
 */
package com.quarevel.stacksplit

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Handles Google Sign-In through the Credential Manager.
 *
 * Requests a Google ID token (not a bare account) for the given [webClientId].
 */
class GoogleAuth(
    context: Context,
    private val webClientId: String,
) {
    private val credentials = CredentialManager.create(context)

    suspend fun signIn(activity: Activity): SignInResult {
        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        return try {
            val result = credentials.getCredential(context = activity, request = request)
            when (val credential = result.credential) {
                is CustomCredential
                    // Only this credential type is parsed: createFrom reads the idToken from the
                    // credential's data bundle, and any other credential becomes Failed naming its
                    // type.
                    if credential.type ==
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ->
                    SignInResult.Success(
                        GoogleIdTokenCredential.createFrom(credential.data).idToken,
                    )

                else -> SignInResult.Failed("Unexpected credential ${credential.type}")
            }
        } catch (e: GetCredentialCancellationException) {
            SignInResult.Failed("Sign-in cancelled")
        } catch (e: NoCredentialException) {
            SignInResult.Failed("No Google account available")
        } catch (e: GetCredentialProviderConfigurationException) {
            SignInResult.Failed("Update Google Play services to sign in")
        } catch (e: GetCredentialException) {
            // The more specific subclasses are caught above first, since this general catch would
            // otherwise take them all; only this case is logged with its error type.
            Log.w("GoogleAuth", "Sign-in failed: ${e.type}", e)
            SignInResult.Failed("Sign-in failed: ${e.type}")
        }
    }
}
