package com.quarevel.stacksplit.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.Base64
import java.util.concurrent.Executor

/**
 * STAND-IN for Google sign-in (the phone's credential service).
 *
 * Plays the device's credential service (android.credentials.CredentialManager, API 34+) for
 * Robolectric, which otherwise never answers getCredential. Registered for every test in
 * src/test/resources/robolectric.properties (shadows=...).
 *
 *  - [accountEmail] set: answers a Google ID token credential (type TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
 *    data readable by GoogleIdTokenCredential.createFrom) to a request holding a
 *    GetSignInWithGoogleOption or GetGoogleIdOption; idToken is an unsigned JWT-shaped string.
 *  - [accountEmail] null: fails with TYPE_NO_CREDENTIAL -> androidx NoCredentialException.
 *
 * Set it from a test (ShadowCredentialManager.accountEmail = "...") or from a launcher with the
 * system property -Dfake.google.account=EMAIL (a launcher outside the Robolectric sandbox cannot
 * reach this class's static field: the sandbox loads its own copy of the class).
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    /**
     * Unlike the platform service, this answers at once, shows no account picker and ignores
     * cancellationSignal, so cancelling never stops the reply.
     */
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        requests += request
        val email = accountEmail
        // Both GetGoogleIdOption and GetSignInWithGoogleOption have type TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
        // the "Sign in with Google" button flow is marked by BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE.
        val googleOption = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        // Only Google ID token options are answered; the platform would also serve password or
        // passkey options from other providers.
        if (email == null || googleOption == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                    "fake credential service: no Google account set"))
            }
            return
        }
        val data = googleOption.credentialRetrievalData
        val subtype = data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE)
        val (clientId, nonce) =
            if (subtype == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL)
                GetSignInWithGoogleOption.createFrom(data).let { it.serverClientId to it.nonce }
            else GetGoogleIdOption.createFrom(data).let { it.serverClientId to it.nonce }
        val idToken = fakeIdToken(email, clientId, nonce)
        val credentialData = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(idToken)
            .setDisplayName(email.substringBefore('@'))
            .build()
            .data
            .apply { if (subtype != null) putString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE, subtype) }
        val response = GetCredentialResponse(
            Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credentialData))
        executor.execute { callback.onResult(response) }
    }

    companion object {
        const val ACCOUNT_PROPERTY = "fake.google.account"

        /** The signed-in Google account on the fake device; null = no account. */
        @JvmStatic @Volatile var accountEmail: String? = System.getProperty(ACCOUNT_PROPERTY)

        /** Every framework request received (for assertions). */
        @JvmStatic val requests: MutableList<GetCredentialRequest> = java.util.Collections.synchronizedList(mutableListOf())

        @Resetter @JvmStatic fun reset() {
            accountEmail = System.getProperty(ACCOUNT_PROPERTY)
            requests.clear()
        }

        /** header.payload.signature, base64url without padding; the signature is not real. */
        fun fakeIdToken(email: String, audience: String, nonce: String?): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val now = System.currentTimeMillis() / 1000
            val header = buildJsonObject { put("alg", "RS256"); put("kid", "fake"); put("typ", "JWT") }
            val payload = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("azp", audience)
                put("aud", audience)
                put("sub", (email.hashCode().toLong() and 0xffffffffL).toString().padStart(21, '1'))
                put("email", email)
                put("email_verified", true)
                put("name", email.substringBefore('@'))
                if (nonce != null) put("nonce", JsonPrimitive(nonce))
                put("iat", now)
                put("exp", now + 3600)
            }
            // The signature is a fixed string, not Google's RS256 signature, so anything that
            // checks the token against Google's keys will reject it.
            return listOf(header.toString(), payload.toString(), "fake-signature")
                .joinToString(".") { b64.encodeToString(it.toByteArray()) }
        }
    }
}
