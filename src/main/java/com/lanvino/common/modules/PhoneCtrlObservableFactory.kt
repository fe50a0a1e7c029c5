/*
 * Returns the observable of BriaGraph.phoneCtrl instead of building a new object.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.util.IObservable

object PhoneCtrlObservableFactory : () -> IObservable<IPhoneCtrlObserver> {
    override fun invoke() = BriaGraph.phoneCtrl.getObservable()
}
