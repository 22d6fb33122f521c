/*
 * Hands the platform's back-gesture callback to the owning Main activity's onBackPressed.
 */
package ru.ixnora.meter;

import android.window.OnBackInvokedCallback;

public class Back implements OnBackInvokedCallback{

    public Main owner;
    public Back(Main owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onBackInvoked() {
        owner.onBackPressed();
    }
}
