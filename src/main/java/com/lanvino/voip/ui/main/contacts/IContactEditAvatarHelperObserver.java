/*
 * Callback through which a chosen contact photo reaches the code editing the contact.
 */
package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;

/** Told by ContactEditAvatarHelper when the user has picked (or cropped) a contact picture. */
public interface IContactEditAvatarHelperObserver {

    void onContactImageSelected(Bitmap photo);
}
