/*
 * Single no-argument callback that LockService.notifySettingChange invokes when one is registered.
 */
package com.lanvozo.lockapp.listener;

public interface OnSettingChangeListtener {
    public void onChange();
}
