/*
 * Runs one add-user exchange with the cloud connector and turns its outcome into an AddUserResult.
 * call() first checks the settings and the connector handle, then makes a random username and
 * password. It returns a Single that sends the AddUser request when subscribed and waits for the
 * first reply from the manager's response subject. The credentials are stored only when that reply
 * reports success. Every failure, timeouts included, comes out as a Fail value rather than as an
 * error.
 */
package com.lanvino.common.controller.accounts.core.cloudconnector

import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.ESetting
import io.reactivex.Single
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The 'add user' flow of the cloud services: makes new cloud credentials, asks the authentication
 * server to add that user, and on success stores them, so later connections use them.
 */
internal class AddUserCallable(private val manager: CloudServicesManager) : Callable<Single<CloudServicesManager.AddUserResult>> {

    companion object {
        private const val TAG = "AddUserCallable"
        /**
         * Counted from subscription, so the reply must arrive within 30 seconds of the AddUser
         * request going out.
         */
        private const val ADD_USER_TIMEOUT_SECONDS = 30L
    }

    /**
     * call() itself sends nothing. Each subscription to the returned Single sends AddUser again,
     * using the credentials made once here.
     */
    override fun call(): Single<CloudServicesManager.AddUserResult> {
        val authBaseUrl = manager.mSettings.getStr(ESetting.AuthenticationServerBaseUrl)
        val handle = manager.cloudConnectorHandle
        // Without the authentication server or a connector there is nobody to ask.
        if (authBaseUrl.isNullOrEmpty() || handle == null) {
            return Single.just(CloudServicesManager.AddUserResult.Fail.SetupError)
        }

        // Username and password are both random UUID strings, 36 characters each.
        val credentials = CloudServicesManager.Credentials(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        val addUserUrl = authBaseUrl + CloudServicesManager.PUSH_SERVICES_ADD_USER_PATH

        // The response subject only passes on responses that come after the subscription, so the
        // request is sent once the subscription is in place.
        return manager.cloudConnectorOnAddUserResponseSubject
                .firstOrError()
                .doOnSubscribe {
                    AccountsLog.d(TAG, "Adding cloud user")
                    manager.cloudConnectorApi.AddUser(handle, credentials.username, credentials.password, addUserUrl)
                }
                .timeout(ADD_USER_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map { response ->
                    if (response.success) {
                        // Settings are written only on success, so a refused or timed-out attempt
                        // leaves the stored cloud credentials unchanged.
                        manager.mSettings.set(ESetting.CloudUserName, credentials.username)
                        manager.mSettings.set(ESetting.CloudPassword, credentials.password)
                        CloudServicesManager.AddUserResult.Success(credentials)
                    } else {
                        // Stream errors also end as results. A TimeoutException becomes Timeout;
                        // anything else, such as the subject completing with no reply, becomes
                        // RemoteError carrying the exception's text.
                        CloudServicesManager.AddUserResult.Fail.RemoteError(response.errorDetails)
                    }
                }
                .onErrorReturn { error ->
                    if (error is TimeoutException) CloudServicesManager.AddUserResult.Fail.Timeout
                    else CloudServicesManager.AddUserResult.Fail.RemoteError(error.toString())
                }
    }
}
