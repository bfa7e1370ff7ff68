/*
 * Two-method callback: one signals success, the other failure.
 */
package com.lanvozo.lockapp.listener;

public interface  OnCreatePassListenter {
    public void onSucceed();

    public void onFailed();
}
