/*
 * Sends an Intent through a Parcel, write then read, as when it crosses processes, and reads the
 * enum extra back.
 */
package com.lanvino.common.controller.notifications;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertSame;

/** The dismiss intent carries the notification's kind, which the handlers read back to decide what was swiped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationParamsTest {

	@Test
	public void kindSurvivesTheDismissIntentParcel() {
		Intent intent = new Intent("NOTIFICATION_DISMISSED");
		// The cast picks the Parcelable overload of putExtra, so the enum is written through its
		// Parcelable code rather than as a Serializable.
		intent.putExtra("notification_dismissed_type", (Parcelable) ENotificationType.MissedCall);

		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is rewound to zero before reading, since writing leaves it at the end.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The extras need a class loader that knows ENotificationType to rebuild the enum when
		// they are unparcelled.
		received.setExtrasClassLoader(ENotificationType.class.getClassLoader());

		ENotificationType type = received.getExtras().getParcelable("notification_dismissed_type");
		assertSame(ENotificationType.MissedCall, type);
	}
}
