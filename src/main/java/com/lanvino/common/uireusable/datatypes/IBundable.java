/*
 * Declares a single conversion of the implementing item into an Android Bundle.
 */
package com.lanvino.common.uireusable.datatypes;

import android.os.Bundle;

/**
 * An item that can travel in a bundle.
 */
public interface IBundable {

    Bundle toBundle();
}
