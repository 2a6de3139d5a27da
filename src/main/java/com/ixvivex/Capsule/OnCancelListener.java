/*
 * Callback that DialogAddCapsuleNew invokes when its close image is tapped, before it dismisses
 * itself.
 */
package com.ixvivex.Capsule;

public interface OnCancelListener {

    void onCancel();

}
