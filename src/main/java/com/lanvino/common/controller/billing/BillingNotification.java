/*
 * Pairs a notification type with optional extra text. Each ENotificationType carries a fixed
 * ESeverity, so severity is derived from the type rather than stored per instance. BillingCtrl
 * queues these and filters them by type name against the suppression preferences.
 */
package com.lanvino.common.controller.billing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A billing problem to show to the user once, unless the user suppressed its type.
 */
public class BillingNotification {

	public enum ESeverity {
		Info,
		Warning,
		Error
	}

	public enum ENotificationType {
		GoogleBillingNotSupported(ESeverity.Error),
		/**
		 * Constant names are the keys in the suppression preferences, so renaming one forgets the
		 * user's earlier choice.
		 */
		GoogleCouldNotRestoreTransactions(ESeverity.Warning);

		private final ESeverity mSeverity;

		ENotificationType(ESeverity severity) {
			mSeverity = severity;
		}

		public ESeverity getSeverity() {
			return mSeverity;
		}
	}

	@NonNull private final ENotificationType mNotificationType;
	@Nullable private final String mMessage;

	public BillingNotification(@NonNull ENotificationType notificationType, @Nullable String message) {
		mNotificationType = notificationType;
		mMessage = message;
	}

	@NonNull
	public ENotificationType getNotificationType() {
		return mNotificationType;
	}

	/** The store's own text, shown below the default message; may be null. */
	@Nullable
	public String getMessage() {
		return mMessage;
	}
}
