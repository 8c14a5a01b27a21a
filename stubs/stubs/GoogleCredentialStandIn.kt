/*
 * Answers getCredential on SDK 34 and up from two static switches and posts the outcome on the
 * caller's executor. The context and the cancellation signal are never read, and no picker is
 * shown to the user.
 */
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google's credential provider, a sign-in service that these machines lack: a
 * Robolectric shadow of the system's CredentialManager (the path that androidx's CredentialManager
 * takes on SDK 34+), registered in robolectric.properties. A request for a Google ID token gets
 * one for [email] (made of BackendStandIn.ID_TOKEN_PREFIX and the email), or a cancel when
 * [cancel] is set; with no [email] there is no credential.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleCredentialStandIn {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val google = request.credentialOptions.any { it.type in GOOGLE_TYPES }
        val account = email
        executor.execute {
            when {
                cancel -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "peruttu"),
                )
                !google || account == null -> callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "ei tiliä"),
                )
                else -> {
                    val credential = GoogleIdTokenCredential.Builder().setId(account)
                        .setIdToken(BackendStandIn.ID_TOKEN_PREFIX + account).build()
                    callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
        }
    }

    companion object {
        @JvmStatic var email: String? = null
        @JvmStatic var cancel = false
        private val GOOGLE_TYPES = setOf(
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL,
        )
    }
}
