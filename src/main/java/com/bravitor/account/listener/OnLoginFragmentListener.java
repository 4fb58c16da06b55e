/*
 * Pages use it to open another page or close; close passes true, back buttons false.
 */
package com.bravitor.account.listener;

import android.support.v4.app.Fragment;

public interface OnLoginFragmentListener {

    void startFragment(Fragment fragment);

    void exit(boolean isFinshAll);
}
